package com.lorlanix.models

import com.lorlanix.ui.screenDisplayName
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.UUID
import kotlin.math.ceil

// ── Number formatting ─────────────────────────────────────────────────────────

/** Text with exactly [decimals] decimals, rounded half up: 2.25.toFixed(1) gives "2.3". */
fun Double.toFixed(decimals: Int): String = String.format(Locale.ROOT, "%.${decimals}f", this)

/**
 * Rounded up to [decimals] decimals, working on the decimal value, so 27.751.ceiledTo(2) gives
 * 27.76 while 1.1.ceiledTo(2) stays 1.1.
 */
fun Double.ceiledTo(decimals: Int): Double =
    BigDecimal.valueOf(this).setScale(decimals, RoundingMode.CEILING).toDouble()

/** Rounded to one decimal for display, so 19.685 gives 19.7. */
val Double.rounded1: Double get() = Math.round(this * 10) / 10.0

// ── Canvas remap ──────────────────────────────────────────────────────────────

/**
 * True when any wall is laid out on the group canvas by its remap fields: a canvas Y offset, a
 * split column, or more than one split row or column.
 */
val List<ScreenWall>.hasCanvasRemap: Boolean
    get() = any { it.groupCanvasY != 0 || it.canvasSplitCol != null || it.canvasSplitRows > 1 || it.canvasSplitCols > 1 }

/** Width of the remapped canvas: from 0 to the right edge of the rightmost tile. */
val List<ScreenWall>.canvasRemapPixelWidth: Int
    get() = canvasRemapTiles(this, this).maxOfOrNull { it.canvasX + it.pixelWidth } ?: 0

/** Height of the remapped canvas: from 0 to the bottom edge of the lowest tile. */
val List<ScreenWall>.canvasRemapPixelHeight: Int
    get() = canvasRemapTiles(this, this).maxOfOrNull { it.canvasY + it.pixelHeight } ?: 0

/** One piece of a wall on the remapped canvas, at canvas pixel ([canvasX], [canvasY]). */
data class CanvasRemapTile(
    val label: String,
    val canvasX: Int,
    val canvasY: Int,
    val pixelWidth: Int,
    val pixelHeight: Int
)

/**
 * The canvas tiles of [walls], as the group canvas draws them; [allWalls] names the screens.
 * Empty walls give none. One split mode applies per wall, checked in order: a split column
 * strictly inside the wall gives two parts side by side, split rows give bands of columns stacked
 * downwards, split columns give bands of rows placed side by side; any other wall is one tile. A
 * canvas Y of 0 means unset, and the wall's group row is used instead (except for the split-column
 * parts).
 */
fun canvasRemapTiles(walls: List<ScreenWall>, allWalls: List<ScreenWall>): List<CanvasRemapTile> {
    val tiles = mutableListOf<CanvasRemapTile>()
    for (wall in walls) {
        if (wall.isEmpty) continue
        val name = screenDisplayName(wall, allWalls)
        val baseRow = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
        val splitCol = wall.canvasSplitCol
        when {
            splitCol != null && splitCol > 0 && splitCol < wall.widthPanels -> {
                tiles += CanvasRemapTile(name, wall.groupPanelCol, wall.groupCanvasY,
                    splitCol * wall.pixelsWide, wall.pixelHeight)
                // The second part sits after the first, moved by the split offsets.
                tiles += CanvasRemapTile("$name Pt.2",
                    wall.groupPanelCol + splitCol * wall.pixelsWide + wall.canvasSplitOffsetX,
                    wall.groupCanvasY + wall.canvasSplitOffsetY,
                    (wall.widthPanels - splitCol) * wall.pixelsWide, wall.pixelHeight)
            }
            wall.canvasSplitRows > 1 -> {
                val n = wall.canvasSplitRows
                // Rounded up, so 10 columns in 3 rows give bands of 4, 4 and 2; empty bands are skipped.
                val colsPerRow = ceil(wall.widthPanels.toDouble() / n).toInt()
                for (r in 0 until n) {
                    val cols = minOf(colsPerRow, wall.widthPanels - r * colsPerRow)
                    if (cols <= 0) continue
                    tiles += CanvasRemapTile(if (r == 0) name else "$name R${r + 1}", wall.groupPanelCol,
                        baseRow + r * (wall.pixelHeight + wall.canvasRowSpacingY),
                        cols * wall.pixelsWide, wall.pixelHeight)
                }
            }
            wall.canvasSplitCols > 1 -> {
                val n = wall.canvasSplitCols
                // The last band takes the remaining rows, so 7 rows in 3 bands give 2, 2 and 3; only
                // the first band keeps a first half row and only the last a last half row.
                val rowsPerBand = maxOf(1, wall.heightRows / n)
                for (c in 0 until n) {
                    val rows = if (c == n - 1) wall.heightRows - c * rowsPerBand else rowsPerBand
                    if (rows <= 0) continue
                    val band = wall.copy(heightRows = rows, firstRowHalf = c == 0 && wall.firstRowHalf,
                        lastRowHalf = c == n - 1 && wall.lastRowHalf)
                    tiles += CanvasRemapTile(if (c == 0) name else "$name C${c + 1}",
                        wall.groupPanelCol + c * (wall.pixelWidth + wall.canvasColSpacingX), baseRow,
                        wall.pixelWidth, band.pixelHeight)
                }
            }
            else -> tiles += CanvasRemapTile(name, wall.groupPanelCol, baseRow, wall.pixelWidth, wall.pixelHeight)
        }
    }
    return tiles
}

// ── Screen units ──────────────────────────────────────────────────────────────

/**
 * A screen as the per-screen gear list and breakouts count it: one wall, or ([isGroup]) the walls
 * of a processor group locked together in Unified or Mirror mode, which share one wiring. [id] is
 * the wall id or the processor group id.
 */
data class ScreenUnit(
    val id: UUID,
    val isGroup: Boolean
)

/**
 * The screen units of [walls] in the order they first appear. Empty walls belong to none; a
 * processor group takes its mode from its first non-empty wall, and in any other mode its walls are
 * units of their own.
 */
fun screenUnits(walls: List<ScreenWall>): List<ScreenUnit> {
    val units = LinkedHashSet<ScreenUnit>()
    for (wall in walls) {
        if (wall.isEmpty) continue
        val gid = wall.processorGroupID
        val head = if (gid == null) null else walls.first { it.processorGroupID == gid && !it.isEmpty }
        units += if (gid != null && head != null && (head.groupUnifiedMode || head.groupMirrorMode))
            ScreenUnit(gid, isGroup = true)
        else ScreenUnit(wall.id, isGroup = false)
    }
    return units.toList()
}

/** The key per-screen gear overrides, manual additions and breakouts store for [unit]. */
fun screenUnitKey(unit: ScreenUnit): String = unit.id.toString()

/** The non-empty walls of [unit] among [walls]. */
fun unitWalls(unit: ScreenUnit, walls: List<ScreenWall>): List<ScreenWall> =
    walls.filter { !it.isEmpty && (if (unit.isGroup) it.processorGroupID == unit.id else it.id == unit.id) }
