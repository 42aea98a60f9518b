package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screenDisplayName
import kotlin.math.ceil

/**
 * Walls with isEmpty produce no tiles. Only one split mode applies per wall, checked in order:
 * column split, then row split, then column bands. Keys carry a per-wall suffix so each tile key
 * is unique.
 */
private fun buildCanvasTiles(walls: List<ScreenWall>, allWalls: List<ScreenWall>): List<CanvasTile> {
    val tiles = mutableListOf<CanvasTile>()
    walls.forEach { wall ->
        if (wall.isEmpty) return@forEach
        val dispName = screenDisplayName(wall, allWalls)
        when {
            // ── Horizontal split: two side-by-side tiles ──────────────────
            wall.canvasSplitCol != null && wall.canvasSplitCol!! > 0 && wall.canvasSplitCol!! < wall.widthPanels -> {
                // Applies only when the split column falls strictly inside the wall (0 < splitCol
                // < widthPanels); otherwise the checks below are tried.
                val splitCol = wall.canvasSplitCol!!
                tiles += CanvasTile(
                    key        = "${wall.id}-p1",
                    wallId     = wall.id,
                    source     = wall,
                    panelCol   = wall.groupPanelCol,
                    panelRow   = wall.groupCanvasY,
                    widthPanels = splitCol,
                    label      = dispName,
                    isRowTile  = false
                )
                // Start column is splitCol scaled by pixelsWide plus the X offset. For example,
                // groupPanelCol 0, splitCol 3, pixelsWide 128 and offset 10 give 394.
                tiles += CanvasTile(
                    key        = "${wall.id}-p2",
                    wallId     = wall.id,
                    source     = wall,
                    panelCol   = wall.groupPanelCol + splitCol * wall.pixelsWide + wall.canvasSplitOffsetX,
                    panelRow   = wall.groupCanvasY + wall.canvasSplitOffsetY,
                    widthPanels = wall.widthPanels - splitCol,
                    label      = "$dispName Pt.2",
                    isRowTile  = true
                )
            }
            // ── Row split: N stacked row-band tiles ───────────────────────
            wall.canvasSplitRows > 1 -> {
                val n = wall.canvasSplitRows
                // Rounds up so every column lands in a band. Width 10 with 3 rows gives 4, 4 and 2
                // columns.
                val colsPerRow = ceil(wall.widthPanels.toDouble() / n).toInt()
                // Use effective canvas row as base Y so splits anchor at the wall's
                // canvas position; fall back to groupPanelRow when Y=0.
                val baseRow = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                repeat(n) { rowIdx ->
                    val startCol = rowIdx * colsPerRow
                    val thisCols = minOf(colsPerRow, wall.widthPanels - startCol)
                    // Rounding up can leave trailing rows with nothing. Width 5 with 4 rows gives
                    // 2, 2 and 1 columns, and the fourth row (start 6) is skipped.
                    if (thisCols <= 0) return@repeat
                    // Insert logical row-gap spacing between stacked tiles
                    tiles += CanvasTile(
                        key        = "${wall.id}-r$rowIdx",
                        wallId     = wall.id,
                        source     = wall,
                        panelCol   = wall.groupPanelCol,
                        panelRow   = baseRow + rowIdx * (wall.pixelHeight + wall.canvasRowSpacingY),
                        widthPanels = thisCols,
                        label      = if (rowIdx == 0) dispName else "$dispName R${rowIdx + 1}",
                        isRowTile  = rowIdx > 0
                    )
                }
            }
            // ── Column split: N vertical-strip tiles ──────────────────────
            wall.canvasSplitCols > 1 -> {
                val n = wall.canvasSplitCols
                // Integer division, floored at 1. The last band takes the remainder, so 7 rows in
                // 3 bands give 2, 2 and 3.
                val rowsPerBand = maxOf(1, wall.heightRows / n)
                val baseRow = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                repeat(n) { ci ->
                    val startRow = ci * rowsPerBand
                    val thisRows = if (ci == n - 1) wall.heightRows - startRow else rowsPerBand
                    if (thisRows <= 0) return@repeat
                    // Insert physical spacing between column blocks;
                    // groupPanelCol advances by one band's pixel_width + colSpacingX
                    val colStart = wall.groupPanelCol + ci * (wall.pixelWidth + wall.canvasColSpacingX)
                    tiles += CanvasTile(
                        key         = "${wall.id}-c$ci",
                        wallId      = wall.id,
                        source      = wall,
                        panelCol    = colStart,
                        panelRow    = baseRow,
                        widthPanels = wall.widthPanels,   // full wall width per band
                        label       = if (ci == 0) dispName else "$dispName C${ci + 1}",
                        isRowTile   = ci > 0,
                        customHeightRows = thisRows,      // override full heightRows
                        firstRowHalf = (ci == 0) && wall.firstRowHalf,
                        lastRowHalf  = (ci == n - 1) && wall.lastRowHalf
                    )
                }
            }
            // ── Normal wall ──────────────────────────────────────────────────
            else -> {
                val effRow = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                tiles += CanvasTile(
                    key        = "${wall.id}-s",
                    wallId     = wall.id,
                    source     = wall,
                    panelCol   = wall.groupPanelCol,
                    panelRow   = effRow,
                    widthPanels = wall.widthPanels,
                    label      = dispName,
                    isRowTile  = false
                )
            }
        }
    }
    return tiles
}

private fun DrawScope.drawOverlayLayer(
    pw: Float,
    overrideW: Int?,
    overrideH: Int?,
    refPixelsWide: Int,
    showGapSpacing: Boolean,
    activeForOverlay: List<ScreenWall>
) {

    // ── Grid lines ────────────────────────────────────────────────────
    drawBackgroundGrid(pw)

    // ── Override size bounding box (dashed) ───────────────────────────
    if (overrideW != null || overrideH != null) {
        // Override sizes are converted to canvas units by pw / refPixelsWide, so refPixelsWide
        // must be nonzero. For example, 1920 with refPixelsWide 128 and pw 20 gives 300. A missing
        // dimension uses the full canvas.
        val bW = if (overrideW != null) overrideW.toFloat() / refPixelsWide * pw else size.width
        val bH = if (overrideH != null) overrideH.toFloat() / refPixelsWide * pw else size.height
        drawRect(
            color = Color.White.copy(alpha = 0.30f),
            topLeft = Offset.Zero,
            size = Size(bW, bH),
            style = Stroke(
                width = 1.5f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f))
            )
        )
    }

    if (showGapSpacing) {
        // ── Horizontal dead-space lines ───────────────────────────────
        if (activeForOverlay.size > 1) {
            drawHorizontalDeadSpaceLines(activeForOverlay, refPixelsWide, pw)
        }

        // ── Vertical gap lines ────────────────────────────────────────
        if (activeForOverlay.isNotEmpty()) {
            drawVerticalGapLines(activeForOverlay, refPixelsWide, pw)
        }
    }
}

private fun DrawScope.drawZoneLayer(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    pw: Float,
    textMeasurer: TextMeasurer
) {
    drawGroupProcessorZones(active, refPixelsWide, pw, textMeasurer)
}

private fun DrawScope.drawCrosshairs() {
    val gc = Color.White.copy(alpha = 0.20f)
    drawLine(gc, Offset(0f, 0f), Offset(size.width, size.height), 0.9f)
    drawLine(gc, Offset(0f, size.height), Offset(size.width, 0f), 0.9f)
    // The radius is half the shorter side, so the circle stays inside the canvas.
    drawCircle(gc, minOf(size.width, size.height) / 2f,
        center = Offset(size.width / 2f, size.height / 2f),
        style = Stroke(0.9f))
}

private fun GraphicsLayerScope.applySmpteOffset(smpteOX: Float, smpteOY: Float) {
    // Layer translation moves the drawn content without changing its layout bounds.
    translationX = smpteOX
    translationY = smpteOY
}

private fun DrawScope.drawSmpteLayer(smpteScaleLive: Float) {
    drawGroupSmpte(smpteScaleLive)
}

private fun resetSmpte(
    onSmpteRef: State<((Double, Double) -> Unit)?>,
    smpteCommittedFX: MutableState<Double>,
    smpteCommittedFY: MutableState<Double>,
    smpteDeltaX: MutableState<Float>,
    smpteDeltaY: MutableState<Float>
) {
    // Local committed and drag state are cleared before the callback, so the canvas shows the
    // origin even when no callback is set.
    smpteCommittedFX.value = 0.0
    smpteCommittedFY.value = 0.0
    smpteDeltaX.value = 0f
    smpteDeltaY.value = 0f
    // With a null callback the reset stays local.
    onSmpteRef.value?.invoke(0.0, 0.0)
}

private fun GraphicsLayerScope.applyLogoOffset(logoOX: Float, logoOY: Float) {
    translationX = logoOX
    translationY = logoOY
}

private fun resetLogo(
    onLogoRef: State<((Double, Double) -> Unit)?>,
    logoCommittedFX: MutableState<Double>,
    logoCommittedFY: MutableState<Double>,
    logoDeltaX: MutableState<Float>,
    logoDeltaY: MutableState<Float>
) {
    // Same order as resetSmpte: local state first, then the optional callback with (0, 0).
    logoCommittedFX.value = 0.0
    logoCommittedFY.value = 0.0
    logoDeltaX.value = 0f
    logoDeltaY.value = 0f
    onLogoRef.value?.invoke(0.0, 0.0)
}

private fun screenLabel(allWalls: State<List<ScreenWall>>, wall: ScreenWall) =
    screenDisplayName(wall, allWalls.value)

private fun GraphicsLayerScope.applyPillOffset(pillOX: Float, pillOY: Float) {
    translationX = pillOX
    translationY = pillOY
}

private fun resetPill(
    onPillRef: State<((Double, Double) -> Unit)?>,
    pillCommittedFX: MutableState<Double>,
    pillCommittedFY: MutableState<Double>,
    pillDeltaX: MutableState<Float>,
    pillDeltaY: MutableState<Float>
) {
    // Same order as resetSmpte: local state first, then the optional callback with (0, 0).
    pillCommittedFX.value = 0.0
    pillCommittedFY.value = 0.0
    pillDeltaX.value = 0f
    pillDeltaY.value = 0f
    onPillRef.value?.invoke(0.0, 0.0)
}

private fun DrawScope.drawScreenCoordLayer(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    pw: Float,
    textMeasurer: TextMeasurer
) {
    // ── Screen coordinates on each screen ─────────────────────────────
    drawScreenCoords(active, refPixelsWide, pw, textMeasurer)
}
