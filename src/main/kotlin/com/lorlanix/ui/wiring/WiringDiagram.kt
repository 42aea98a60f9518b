/*
 * Draws a read-only, panel-by-panel wiring diagram for a group of screen walls. In signal mode it
 * shows processor port assignments as tinted panels, daisy-chain lines and port badges. In power
 * mode it shows phase-coloured circuits, chain lines, Y-cable junctions and SoCapex/circuit
 * badges. WiringDiagramCanvas collects the walls that share the wall's processor group, picks one
 * panel width that fits the grid into the available space, and passes that width and the centring
 * offsets to drawWiringGrid. Every layer places its shapes through the same helpers (wiringRowH,
 * wiringRowY, panelCenterXY), and all of them mirror the global column index when viewed from the
 * rear, so the layers line up. drawWiringGrid paints in a fixed order, so later layers always sit
 * on top of earlier ones.
 */
package com.lorlanix.ui.wiring

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp

import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import com.lorlanix.routing.WiringAutoRouter

import java.util.UUID

import kotlin.math.sqrt

// ── Wall palette colors ──

internal val wallPaletteLight = listOf(
    Color(0xFF5775A3), // blue
    Color(0xFF4F8F66), // green
    Color(0xFF805CA3), // purple
    Color(0xFF9E5757), // red
    Color(0xFFA87A47), // amber
    Color(0xFF478C94), // teal
    Color(0xFFA39447), // olive
    Color(0xFFA8668C), // mauve
)

/**
 * Indexed in step with wallPaletteLight, so a wall's checker pairs the light and dark entries at
 * the same position.
 */
private val wallPaletteDark = listOf(
    Color(0xFF2B4270), // blue
    Color(0xFF245738), // green
    Color(0xFF472B6B), // purple
    Color(0xFF662929), // red
    Color(0xFF6B471A), // amber
    Color(0xFF1F5763), // teal
    Color(0xFF665C1A), // olive
    Color(0xFF6B3357), // mauve
)

/**
 * Distinct hue per XD section for signal wiring.
 * Spaced to avoid adjacent-section confusion.
 */
val sectionHues: Map<XDSection, Float> = mapOf(
    XDSection.A to 0.02f,   // red-orange
    XDSection.B to 0.38f,   // green
    XDSection.C to 0.62f,   // blue
    XDSection.D to 0.80f,   // purple
    XDSection.E to 0.12f,   // orange
    XDSection.F to 0.50f,   // teal
    XDSection.G to 0.70f,   // blue-violet
    XDSection.H to 0.92f,   // magenta
)

/**
 * Distinct color per power phase.
 * X=Red, Y=Amber, Z=Blue.
 */
val phaseColors: Map<PowerPhase, Color> = mapOf(
    PowerPhase.X to Color(0xFFE53935),  // red
    PowerPhase.Y to Color(0xFFFDD835),  // amber
    PowerPhase.Z to Color(0xFF1E88E5),  // blue
)

/**
 * A colorIndex past the end wraps around: with eight entries, index 9 picks entry 1.
 */
private fun wallLightColor(colorIndex: Int): Color =
    wallPaletteLight[colorIndex % wallPaletteLight.size]

/**
 * Uses the same wrap-around as the light palette, so both checker colours come from one index.
 */
private fun wallDarkColor(colorIndex: Int): Color =
    wallPaletteDark[colorIndex % wallPaletteDark.size]

/** Base hue for a section, with per-port brightness variation. */
fun wiringPortColor(
    portID: XDPortID,
): Color {
    // A section with no entry in sectionHues falls back to hue 0.5.
    val baseHue  = sectionHues[portID.xdSection] ?: 0.5f
    // Ports 1–10 are spread over a span of 9 and higher ports over a span of 11, so t reaches 1 at
    // port 10 or at port 12. Port 11, for example, gives 10/11 ≈ 0.91.
    val maxPort  = if (portID.portNumber <= 10) 9f else 11f
    // The clamp keeps t in 0..1, so port 0 gives 0 and ports beyond the span give 1.
    val t        = ((portID.portNumber - 1) / maxPort).coerceIn(0f, 1f)
    // Later ports shift the hue by up to a tenth of the wheel and raise brightness from 0.7 to
    // 1.0. The modulo wraps the hue: base 0.92 plus 0.1 gives 1.02, then 0.02, which is 7.2°.
    return Color.hsv(
        hue        = ((baseHue + t * 0.1f) % 1f * 360f),
        saturation = 0.95f,
        value      = 0.7f + t * 0.3f,
    )
}

/** Same, but honours a wall's CVT port-slot remapping. */
fun wiringPortColor(
    portID: XDPortID,
    wall: ScreenWall?,
): Color {
    // When the wall maps this port number to a slot, the colour is computed for a port rebuilt
    // from the slot's two values, keeping the processor index. A null wall or a missing mapping
    // falls back to the raw port.
    val slot = wall?.cvtPortSlot(portID.portNumber)
    return if (slot != null) wiringPortColor(XDPortID(portID.processorIndex, slot.first, slot.second))
    else wiringPortColor(portID)
}

/** Single solid hue of a section's lane. */
fun sectionLineColor(
    section: XDSection,
): Color {
    // Unlike wiringPortColor, this has no per-port shift: one hue at fixed brightness 0.65. An
    // unknown section uses hue 0.5.
    val h = sectionHues[section] ?: 0.5f
    return Color.hsv(hue = h * 360f, saturation = 0.95f, value = 0.65f)
}

/** Total content height of a screen group in panel widths (tallest wall). */
fun wiringContentH(
    walls: List<ScreenWall>,
): Float = walls.maxOfOrNull { w ->
    (w.groupPanelRow.toFloat() / w.pixelsTall + w.heightPanels.toFloat()) * w.panelAspect.toFloat()
} ?: 1f


/** Pixel height of a visual row at a specific column. */
fun wiringRowH(
    w: ScreenWall,
    vRow: Int,
    col: Int,
    panelW: Float,
): Float {
    // Full panel height in pixels is the panel width times the wall's aspect.
    val pH = panelW * w.panelAspect.toFloat()
    // Companion rows are always drawn at half height, whatever the panel below them.
    if (w.isCompanionRow(vRow, col)) return pH / 2f
    // A visual row with no logical row behind it is also treated as half height.
    val logRow = w.logicalRow(vRow, col) ?: return pH / 2f
    return if (w.isHalfHeightPanel(logRow, col)) pH / 2f else pH
}

/** Y offset in pixels for a visual row based on cumulative row heights. */
fun wiringRowY(
    w: ScreenWall,
    vRow: Int,
    col: Int,
    panelW: Float,
): Float {
    // Sums the heights of every row above vRow in this column. Row heights can differ per column,
    // so the column must be given. Example: a full row then a half row put row 2 at pH + pH/2.
    var y = 0f
    for (r in 0 until vRow) {
        y += wiringRowH(w, r, col, panelW)
    }
    return y
}

/**
 * Returns the number of base processors that come BEFORE [activeWall]
 * in the processor numbering, using [WiringAutoRouter.baseProcessorCount].
 *
 * Grouped subgroups are counted once (at the first wall that references them).
 * Physical processor groups are counted once.
 * Ungrouped walls each add their own base processor count.
 */
fun globalProcessorOffset(
    activeWall: ScreenWall,
    allWalls: List<ScreenWall>,
): Int {
    // The loop below stops at the first wall of the active processor group, not only at the active
    // wall itself, so every member of a group gets the same offset.
    val activeGroupID  = activeWall.processorGroupID
    val activeParentID = activeWall.subgroupID

    // Without a processor group, the active wall alone marks the stopping point.
    val activeIDs = if (activeGroupID != null)
        allWalls.filter { it.processorGroupID == activeGroupID }.map { it.id }.toSet()
    else
        setOf(activeWall.id)

    var offset = 0
    val seenGroups  = mutableSetOf<UUID>()
    val seenParents = mutableSetOf<UUID>()

    // Only walls earlier in allWalls than the active group count. Example: if an ungrouped wall
    // yields 1 base processor and a two-wall group yields 2, a wall listed after both gets offset
    // 3.
    for (w in allWalls) {
        // Empty walls and projectors add no processors.
        if (w.isEmpty || w.isProjector) continue
        if (w.id in activeIDs) break
        // Walls in the active wall's own subgroup are never counted, even when listed earlier,
        // since they share its processor.
        if (activeParentID != null && w.subgroupID == activeParentID) continue

        // Subgroup membership is tested before the processor group, so a wall with both IDs is
        // counted only through its subgroup.
        when {
            w.subgroupID != null -> {
                // Grouped subgroup shares a processor — count once at first sighting
                val parentID = w.subgroupID!!
                // The count covers every wall in the subgroup across allWalls, including walls
                // listed after the active one, and is added only once.
                if (parentID !in seenParents) {
                    seenParents += parentID
                    offset += WiringAutoRouter.baseProcessorCount(
                        allWalls.filter { it.subgroupID == parentID }
                    )
                }
            }
            w.processorGroupID != null -> {
                val gid = w.processorGroupID!!
                // As with subgroups, the whole processor group is counted once, when its first
                // member is met.
                if (gid !in seenGroups) {
                    seenGroups += gid
                    offset += WiringAutoRouter.baseProcessorCount(
                        allWalls.filter { it.processorGroupID == gid }
                    )
                }
            }
            else -> offset += WiringAutoRouter.baseProcessorCount(listOf(w))
        }
    }
    // This is the number added to each 0-based processorIndex when the badges are labelled.
    return offset
}

// ── Grid drawing ──

/**
 * Draws a read-only wiring grid onto this [DrawScope].
 */
fun DrawScope.drawWiringGrid(
    groupWalls: List<ScreenWall>,
    wiring: SignalWiringData?,
    powerWiring: PowerWiringData?,
    signalMode: Boolean,
    selectedPortID: XDPortID?,
    selectedCircuitID: String? = null,
    panelW: Float,
    offsetX: Float,
    offsetY: Float,
    viewFromRear: Boolean,
    textMeasurer: TextMeasurer,
    wall: ScreenWall,
    allWalls: List<ScreenWall>,
    globalProcessorOffset: Int = 0,
) {
    // Walls are laid side by side in groupWalls order, so global columns run from 0 to totalCols -
    // 1 across the whole group.
    val totalCols = groupWalls.sumOf { it.widthPanels }

    // Returns the left pixel edge of a global column. A rear view mirrors the index: with 10
    // columns, global column 0 draws at offsetX + 9 × panelW.
    fun globalX(globalCol: Int): Float {
        val col = if (viewFromRear) totalCols - 1 - globalCol else globalCol
        return offsetX + col * panelW
    }

    /** Per-wall total height = tallest column of that wall. */
    fun wallTotalH(w: ScreenWall): Float {
        // Height of the tallest column in a wall. It is used only to size the divider between
        // neighbouring walls.
        var maxH = 0f
        for (col in 0 until w.widthPanels) {
            var h = 0f
            for (vRow in 0 until w.visualRowCount(col)) h += wiringRowH(w, vRow, col, panelW)
            maxH = maxOf(maxH, h)
        }
        return maxH
    }

    // Draw base panel colours (alternating checker per screen's own color)
    var colOff = 0
    // Base layer: each wall's panels are drawn as a checker in its own light and dark palette
    // colours.
    for (w in groupWalls) {
        val light = wallLightColor(w.colorIndex)
        val dark  = wallDarkColor(w.colorIndex)
        val pH = panelW * w.panelAspect.toFloat()
        for (col in 0 until w.widthPanels) {
            val gc = colOff + col
            val x  = globalX(gc)
            var rowY = offsetY
            for (vRow in 0 until w.visualRowCount(col)) {
                val rh = wiringRowH(w, vRow, col, panelW)
                // When the visual row has no logical row, row 1 borrows logical row 0 and any
                // other row borrows the last row. This only sets the checker parity.
                val logRow = w.logicalRow(vRow, col)
                    ?: (if (vRow == 1) 0 else w.heightRows - 1)
                // Parity uses the wall-local column, so each wall's checker starts fresh at its
                // own first column.
                val isLight = (logRow + col) % 2 == 0
                // Stronger for panels within the canvas; faded outside it
                val inCanvas = w.isColumnWithinCanvas(col) && w.isVisualRowWithinCanvas(vRow, col)
                val alpha = if (inCanvas) 0.55f else 0.15f
                val base = if (isLight) light else dark
                // The 1 px inset on every side leaves a gap where the grid lines fall.
                drawRect(
                    color = base.copy(alpha = alpha),
                    topLeft = Offset(x + 1f, rowY + 1f),
                    size = Size(panelW - 2f, rh - 2f),
                )
                rowY += rh
            }
        }
        // colOff advances in the same wall order in every pass, which keeps the layers aligned.
        colOff += w.widthPanels
    }

    // Signal port overlay (signal mode)
    if (signalMode && wiring != null) {
        // colOff is reset because this pass walks the walls again from global column 0.
        colOff = 0
        for (w in groupWalls) {
            for (col in 0 until w.widthPanels) {
                val gc = colOff + col
                val x  = globalX(gc)
                var rowY = offsetY
                for (vRow in 0 until w.visualRowCount(col)) {
                    val rh = wiringRowH(w, vRow, col, panelW)
                    // Assignments are looked up by wall-local column, visual row and wall id.
                    val coord = PanelCoord(col, vRow, w.id)
                    val pid = wiring.portID(coord)
                    if (pid != null) {
                        // Tints use the wall's slot-remapped colour, matching the badges drawn
                        // later.
                        val mappedPortColor = wiringPortColor(pid, w)
                        // The selected port's panels are tinted about twice as strongly as the
                        // others.
                        val alpha = if (selectedPortID == pid) 0.55f else 0.28f
                        drawRect(
                            color = mappedPortColor.copy(alpha = alpha),
                            topLeft = Offset(x + 1f, rowY + 1f),
                            size = Size(panelW - 2f, rh - 2f),
                        )
                    }
                    rowY += rh
                }
            }
            colOff += w.widthPanels
        }
    }

    // Power circuit overlay (power mode)
    if (!signalMode && powerWiring != null) {
        // Tints every panel of every circuit, walking distros, then SoCapex outputs, then
        // circuits.
        for (distro in powerWiring.distros) {
            for (socapex in distro.socapexOutputs) {
                for (circuit in socapex.circuits) {
                    // The circuit id is compared as a string because the selection is passed in as
                    // a String.
                    val isSelected = selectedCircuitID == circuit.id.toString()
                    // Three alpha levels: all circuits equal with no selection, the chosen one
                    // bright, the rest dimmed.
                    val alpha = when {
                        selectedCircuitID == null -> 0.45f   // no selection: show all equally
                        isSelected -> 0.70f                  // selected circuit: bright
                        else -> 0.20f                        // others dimmed when something is selected
                    }

                    // A phase missing from phaseColors is drawn in gray.
                    val phaseColor = (phaseColors[circuit.phase] ?: Color.Gray).copy(alpha = alpha)
                    for (coord in circuit.panelChain) {
                        // panelCenterXY returns null for panels on walls outside this group, so
                        // those panels are skipped.
                        val center = panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear)
                        if (center != null) {
                            // Find the wall for this panel to determine half-height
                            val w = groupWalls.firstOrNull { it.id == coord.wallID } ?: continue
                            val pH = panelW * w.panelAspect.toFloat()
                            // Companion rows and rows with no logical row are half height, as in
                            // wiringRowH.
                            val isHalf = if (!w.isCompanionRow(coord.row, coord.col)) {
                                val lr = w.logicalRow(coord.row, coord.col)
                                lr == null || w.isHalfHeightPanel(lr, coord.col)
                            } else true
                            val actualH = if (isHalf) pH / 2f else pH

                            // Steps back from the centre to the top-left corner and keeps the same
                            // 1 px inset as the base layer.
                            val px = center.x - panelW / 2 + 1f
                            val py = center.y - actualH / 2 + 1f
                            drawRect(
                                color = phaseColor,
                                topLeft = Offset(px, py),
                                size = Size(panelW - 2f, actualH - 2f),
                            )
                        }
                    }
                }
            }
        }
    }

    // Thin panel-boundary lines
    val gridLineColor = Color.White.copy(alpha = 0.12f)
    // Grid-line pass. It walks the walls again, and each column gets its own height because row
    // heights vary by column.
    colOff = 0
    for (w in groupWalls) {
        val pH = panelW * w.panelAspect.toFloat()
        for (col in 0 until w.widthPanels) {
            val gc = colOff + col
            val x  = globalX(gc)
            val vRows = w.visualRowCount(col)
            // sumOf has no Float overload, so row heights are summed as Double and converted back.
            val totalH = (0 until vRows).sumOf {
                wiringRowH(w, it, col, panelW).toDouble()
            }.toFloat()
            // Every column draws its left edge. Only a wall's last column also draws its right
            // edge, because neighbouring columns share edges.
            drawLine(gridLineColor, Offset(x, offsetY), Offset(x, offsetY + totalH), strokeWidth = 0.5f)
            if (col == w.widthPanels - 1)
                drawLine(gridLineColor, Offset(x + panelW, offsetY), Offset(x + panelW, offsetY + totalH), strokeWidth = 0.5f)
            var rowY = offsetY
            // The inclusive range draws vRows + 1 lines: the top of each row plus the bottom of
            // the last.
            for (vRow in 0..vRows) {
                drawLine(gridLineColor, Offset(x, rowY), Offset(x + panelW, rowY), strokeWidth = 0.5f)
                if (vRow < vRows) {
                    val rh = wiringRowH(w, vRow, col, panelW)
                    rowY += rh
                }
            }
        }
        colOff += w.widthPanels
    }

    // Screen-group boundaries + labels
    if (groupWalls.size > 1) {
        colOff = 0
        groupWalls.forEachIndexed { idx, w ->
            val startCol = colOff
            val endCol   = colOff + w.widthPanels

            if (idx > 0) {
                // Taking the larger x picks the edge the two walls share in either view. With 10
                // columns, startCol 4 and a rear view, the values are 6 × panelW and 5 × panelW,
                // and the shared edge is at 6 × panelW.
                val dividerX = maxOf(globalX(startCol - 1), globalX(startCol))
                // The divider spans the taller of the two neighbouring walls.
                val dividerHeight = maxOf(wallTotalH(groupWalls[idx - 1]), wallTotalH(w))
                drawLine(
                    color = Color.White.copy(alpha = 0.45f),
                    start = Offset(dividerX, offsetY),
                    end = Offset(dividerX, offsetY + dividerHeight),
                    strokeWidth = 2f,
                )
            }

            // The min and max over both edges of the first and last column give the wall's
            // horizontal span whether or not it is mirrored.
            val screenCenterX  = listOf(globalX(startCol), globalX(startCol) + panelW,
                                      globalX(endCol - 1), globalX(endCol - 1) + panelW
            ).let { (it.min() + it.max()) / 2f }
            // The label falls back from the wall name to the group name, then to a 1-based "Screen
            // n".
            val label = w.name.ifEmpty { w.groupName.ifEmpty { "Screen ${idx + 1}" } }
            val style = TextStyle(
                color = Color.White, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            )
            // The text is measured first so the label can be centred and given a backdrop 6 px
            // wider on each side and 2 px taller above and below.
            val result   = textMeasurer.measure(label, style)
            val labelX   = screenCenterX - result.size.width / 2f
            val labelY   = offsetY + 4f

            drawRoundRect(
                color = Color.Black.copy(alpha = 0.55f),
                topLeft = Offset(labelX - 6f, labelY - 2f),
                size = Size(result.size.width + 12f, result.size.height + 4f),
                cornerRadius = CornerRadius(4f, 4f),
            )
            drawText(result, topLeft = Offset(labelX, labelY))

            // colOff moves on to the next wall's first global column.
            colOff += w.widthPanels
        }
    }

    // ── Daisy-chain lines (signal mode) ──
    if (signalMode && wiring != null) {
        // Draw A/C assignments ABOVE B/D
        val sortedAssignments = wiring.assignments.sortedBy {
                when (it.portID.xdSection) {
                XDSection.A, XDSection.C -> 1   // above
                else -> 0                       // below
            }
        }

        for (assignment in sortedAssignments) {
            val isSel = selectedPortID == assignment.portID
            val lineColor   = wiringPortColor(assignment.portID)
            // Stroke width scales with panel width and is capped. At panelW 40 a normal line is
            // 2.8 px and a selected line is 4.0 px.
            val strokeW    = if (isSel) minOf(panelW * 0.10f, 4.5f) else minOf(panelW * 0.07f, 3.0f)
            val alpha      = if (isSel) 1.0f else 0.85f

            // Panels on walls outside the group are dropped from the chain before it is drawn.
            val centers = assignment.panelChain.mapNotNull { coord ->
                panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear)
            }
            // With fewer than two visible panels, neither the line nor its dots are drawn.
            if (centers.size < 2) continue

            for (i in 0 until centers.size - 1) {
                drawLine(
                    color = lineColor.copy(alpha = alpha),
                    start = centers[i],
                    end = centers[i + 1],
                    strokeWidth = strokeW,
                )
            }

            // Small dot at each panel center
            for (c in centers) {
                // Each dot's radius is 1.5 times the stroke width, so the dots grow with the
                // stroke.
                drawCircle(
                    color = lineColor.copy(alpha = alpha),
                    radius = strokeW * 1.5f,
                    center = c,
                )
            }
        }
        // ── Processor zone boundary indicators (routing-mode diagnostic) ──
        val splitCols = WiringAutoRouter.processorZoneSplitCols(groupWalls, wall.wiringRoutingMode)

        // Each split column comes from the router counted from the routing start side. It is
        // turned into a physical column, then into a display column.
        for (splitCol in splitCols) {
            // Physical column where zones change, measured from the routing start side
            val physMode = wall.wiringRoutingMode
            // When routing starts on the right, the split is counted from the right edge: with 12
            // columns, a split at 4 becomes physical column 8.
            val physSplitCol = if (physMode.startLeft) splitCol else totalCols - splitCol
            // Display x: viewFromRear flips so zone boundary appears at flipped column
            val gx = if (viewFromRear) totalCols - physSplitCol else physSplitCol
            val x = offsetX + gx * panelW
            // The boundary spans the group's full content height, which is given in panel widths.
            val gridH = panelW * wiringContentH(groupWalls)
            drawLine(
                color = Color.Yellow.copy(alpha = 0.65f),
                start = Offset(x, offsetY),
                end = Offset(x, offsetY + gridH),
                strokeWidth = 1.5f,
            )
        }
    }

    // ── Power chain lines ──
    if (!signalMode && powerWiring != null) {
        // Power chain pass. It walks circuits in the same order as the power tint pass.
        for (distro in powerWiring.distros) {
            for (socapex in distro.socapexOutputs) {
                for (circuit in socapex.circuits) {
                    val phaseColor = (phaseColors[circuit.phase] ?: Color.Gray).copy(alpha = 0.8f)
                    // Stroke scales with panel size, capped at 3px
                    val strokeW = minOf(panelW * 0.08f, 3f)

                    // A Y-split circuit is drawn from its branches instead of its panelChain.
                    val branches = circuit.yCableBranches
                    if (branches != null) {
                        // Independent chains — draw each separately
                        for (branch in branches) {
                            // Each branch is drawn as its own chain. Off-group panels are dropped.
                            val centers = branch.mapNotNull { coord ->
                                panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear)
                            }
                            if (centers.size >= 2) {
                                for (i in 0 until centers.size - 1) {
                                    drawLine(
                                        color = phaseColor,
                                        start = centers[i],
                                        end = centers[i + 1],
                                        strokeWidth = strokeW,
                                    )
                                }
                            }
                            // Connector dots for this branch
                            for (c in centers) {
                                // Unlike the line, these dots are drawn even when a branch has
                                // only one visible panel.
                                drawCircle(
                                    color = phaseColor,
                                    radius = strokeW * 1.6f,
                                    center = c,
                                )
                            }
                        }

                        // "Y" junction glyph between the first panel of each branch
                        val layout = yCableLayout(branches, groupWalls, panelW, offsetX, offsetY, viewFromRear)
                        if (layout != null) {
                            // At panelW 40 the fork radius is 4.8 px. The clamp keeps it between 3
                            // and 7 px.
                            val forkRadius = (panelW * 0.12f).coerceIn(3f, 7f)
                            // Stem from junction toward both fork points
                            drawLine(
                                color = phaseColor,
                                start = layout.junction,
                                end = layout.branchStarts[0],
                                strokeWidth = strokeW,
                            )
                            // Only the first two branch starts get a stem from the junction.
                            drawLine(
                                color = phaseColor,
                                start = layout.junction,
                                end = layout.branchStarts[1],
                                strokeWidth = strokeW,
                            )
                            drawCircle(
                                color = phaseColor,
                                radius = forkRadius,
                                center = layout.junction,
                            )
                        }
                    } else {
                        // Single chain
                        if (circuit.panelChain.size < 2) continue
                        // The size check above tests all of panelChain. This one tests only the
                        // panels visible in this group.
                        val centers = circuit.panelChain.mapNotNull { coord ->
                            panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear)
                        }
                        if (centers.size >= 2) {
                            for (i in 0 until centers.size - 1) {
                                drawLine(
                                    color = phaseColor,
                                    start = centers[i],
                                    end = centers[i + 1],
                                    strokeWidth = strokeW,
                                )
                            }
                            // Connector dots at each panel center
                            for (c in centers) {
                                drawCircle(
                                    color = phaseColor,
                                    radius = strokeW * 1.6f,
                                    center = c,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Power phase labels ──────────
    // Draws "S1" (SoCapex #) over phase+circuit (e.g. "X1") on the first panel of each circuit,
    // or at the Y junction for split circuits. SoCapex numbering continues across all
    // preceding processor groups.
    if (!signalMode && powerWiring != null && panelW >= 12f) {
        // Badges are skipped when panels are narrower than 12 px.
        val thisGroupIds = groupWalls.map { it.id }.toSet()
        // Empty walls are excluded here, but projectors are not.
        val allActiveWalls = allWalls.filter { !it.isEmpty }

        // Count SoCapex outputs with panels in all walls before this group
        val totalSocapexBeforeCurrent = run {
            // A group is keyed by its processor group ID, or by the wall's own ID when ungrouped,
            // so each group's power wiring is counted once, from its first listed wall.
            val seen = mutableSetOf<String>()
            var count = 0
            for (aw in allActiveWalls) {
                val gid = aw.processorGroupID?.toString() ?: aw.id.toString()
                // Stop at the first wall of this group
                if (thisGroupIds.contains(aw.id)) break
                if (gid !in seen) {
                    seen += gid
                    // Only SoCapex outputs with at least one circuit that has panels count,
                    // matching how the counter advances below.
                    aw.powerWiring?.let { pw ->
                        pw.distros.forEach { distro ->
                            count += distro.socapexOutputs.count { soc -> soc.circuits.any { it.panelChain.isNotEmpty() } }
                        }
                    }
                }
            }
            count
        }
        // Count SoCapex outputs with panels across the entire layout
        val totalSocapex = run {
            val seen = mutableSetOf<String>()
            var count = 0
            for (aw in allActiveWalls) {
                val gid = aw.processorGroupID?.toString() ?: aw.id.toString()
                val wPower = aw.powerWiring
                if (gid !in seen && wPower != null) {
                    seen += gid
                    count += wPower.distros.sumOf { d -> d.socapexOutputs.count { soc -> soc.circuits.any { it.panelChain.isNotEmpty() } } }
                }
            }
            count
        }
        // Numbering continues from the outputs of earlier groups: with three before, this group's
        // first output is labelled S4.
        var globalSocapexCounter = totalSocapexBeforeCurrent

        for (distro in powerWiring.distros) {
            for (socapex in distro.socapexOutputs) {
                // Decides whether this output consumes a SoCapex number once its circuits are
                // labelled.
                val hasPanels = socapex.circuits.any { it.panelChain.isNotEmpty() }
                // circuitIdx counts empty circuits too, so numbers keep their slot. Circuits
                // [empty, X] label the second circuit X2.
                for ((circuitIdx, circuit) in socapex.circuits.withIndex()) {
                    if (circuit.panelChain.isEmpty()) continue
                    val branches = circuit.yCableBranches
                    // A split circuit's badge sits at its Y junction, and any other circuit's
                    // badge sits at its first panel. With no visible position, the circuit is
                    // skipped.
                    val center = if (branches != null) {
                        yCableLayout(branches, groupWalls, panelW, offsetX, offsetY, viewFromRear)?.junction
                    } else {
                        circuit.panelChain.firstOrNull()?.let { coord ->
                            panelCenterXY(coord, groupWalls, panelW, offsetX, offsetY, viewFromRear)
                        }
                    } ?: continue

                    // SoCapex line only when the layout has more than one SoCapex
                    val sLabel: String? = if (totalSocapex > 1) "S${
                        globalSocapexCounter + 1
                    }" else null
                    // The circuit number is 1-based within its SoCapex output.
                    val label = "${circuit.phase.rawValue}${circuitIdx + 1}"

                    // At panelW 30, 0.34 × 30 = 10.2 is raised to the 14 px minimum.
                    val circuitBadgeRadius = (panelW * 0.34f).coerceIn(14f, 28f)
                    val phaseColor = phaseColors[circuit.phase] ?: Color.Gray
                    drawCircle(color = phaseColor, radius = circuitBadgeRadius, center = center)

                    // At radius 14 the font is 5.6 sp. The clamp keeps it between 5 and 10.
                    val fontSize = (circuitBadgeRadius * 0.4f).coerceIn(5f, 10f)
                    val labelStyle = TextStyle(
                        color = Color.White, fontSize = fontSize.sp,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                    )

                    // The two lines are stacked and centred on the badge as one block.
                    if (sLabel != null) {
                        val rTop = textMeasurer.measure(sLabel, labelStyle)
                        val rBot = textMeasurer.measure(label, labelStyle)
                        val totalH = rTop.size.height + rBot.size.height
                        drawText(rTop, topLeft = Offset(center.x - rTop.size.width / 2f, center.y - totalH / 2f))
                        drawText(rBot, topLeft = Offset(center.x - rBot.size.width / 2f, center.y - totalH / 2f + rTop.size.height))
                    } else {
                        val rSingle = textMeasurer.measure(label, labelStyle)
                        drawText(rSingle, topLeft = Offset(center.x - rSingle.size.width / 2f, center.y - rSingle.size.height / 2f))
                    }
                }
                // Advance only after a SoCapex that has panels
                if (hasPanels) globalSocapexCounter++
            }
        }
    }

    // ── Signal port labels to be placed on top ──
    // Drawing badges LAST ensures they are above A/C lines, B/D lines, and zone boundaries.
    if (signalMode && wiring != null) {
        // The same stable A/C-last order is used, so A/C badges cover B/D badges where they
        // overlap.
        val badgeSorted = wiring.assignments.sortedBy {
            when (it.portID.xdSection) {
                XDSection.A, XDSection.C -> 1   // draw A/C last
                else -> 0                       // draw B/D first
            }
        }

        for (assignment in badgeSorted) {
            // A badge needs a first panel that lies within this group.
            val first = assignment.panelChain.firstOrNull() ?: continue
            val center = panelCenterXY(first, groupWalls, panelW, offsetX, offsetY, viewFromRear) ?: continue
            // If the first panel's wall is not in the group, the group's first wall supplies the
            // port label and remapping.
            val labelWall = groupWalls.firstOrNull { it.id == first.wallID }
                ?: groupWalls.firstOrNull()
            // Badges honour the wall's slot remapping, but the daisy-chain lines above use the raw
            // port colour.
            val mappedPortColor = wiringPortColor(assignment.portID, labelWall)

            // At panelW 50 the badge radius is 20 px, clamped between 4 and 32.
            val portBadgeRadius = (panelW * 0.40f).coerceIn(4f, 32f)
            val isSelected = selectedPortID == assignment.portID

            // A selected badge is inverted: white fill, with a ring and text in the port colour.
            drawCircle(
                color = if (isSelected) Color.White else mappedPortColor,
                radius = portBadgeRadius,
                center = center,
            )

            if (isSelected) {
                drawCircle(
                    color = mappedPortColor,
                    radius = portBadgeRadius,
                    center = center,
                    style = Stroke(width = 2f),
                )
            }

            // At radius 20 the font is 10.4 sp, clamped between 4 and 12.
            val fontSize = (portBadgeRadius * 0.52f).coerceIn(4f, 12f)
            val badgeTextColor = if (isSelected) mappedPortColor else Color.Black
            val labelStyle = TextStyle(
                color      = badgeTextColor,
                fontSize   = fontSize.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )

            // Nodal label: P<global processor #> + wall port label.
            val procNum = assignment.portID.processorIndex + globalProcessorOffset + 1
            // With processorIndex 0 and an offset of 3, the label reads P4.
            val nodeLabel = "P$procNum"
            // The wall's CVT label for the port number takes priority. Otherwise the port's own
            // shortLabel is used.
            val portLabel = labelWall?.cvtPortLabel(assignment.portID.portNumber)
                ?: assignment.portID.shortLabel

            val resultNode = textMeasurer.measure(nodeLabel, labelStyle)
            val resultPort = textMeasurer.measure(portLabel, labelStyle)

            // The processor line sits above the port line, and the pair is centred vertically on
            // the badge.
            val totalH = resultNode.size.height + resultPort.size.height
            drawText(
                resultNode,
                topLeft = Offset(center.x - resultNode.size.width / 2f, center.y - totalH / 2f),
            )
            drawText(
                resultPort,
                topLeft = Offset(center.x - resultPort.size.width / 2f, center.y - totalH / 2f + resultNode.size.height),
            )
        }
    }
}

// ── Helpers ──

/** Returns pixel center for a PanelCoord within a group. */
fun panelCenterXY(
    coord: PanelCoord,
    groupWalls: List<ScreenWall>,
    panelW: Float,
    offsetX: Float,
    offsetY: Float,
    viewFromRear: Boolean,
): Offset? {
    // The wall's global column start is found by summing the widths of the walls before it, in
    // groupWalls order, the same way drawWiringGrid does.
    val totalCols = groupWalls.sumOf { it.widthPanels }
    var colOff = 0
    for (w in groupWalls) {
        if (w.id == coord.wallID) {
            val gc = colOff + coord.col
            // The column is mirrored exactly as in globalX, so centres match the drawn cells.
            val col = if (viewFromRear) totalCols - 1 - gc else gc
            val cx = offsetX + col * panelW + panelW / 2f
            // Row position uses the wall-local column, because row heights vary per column.
            val ry = wiringRowY(w, coord.row, coord.col, panelW) + wiringRowH(w, coord.row, coord.col, panelW) / 2f
            val cy = offsetY + ry
            return Offset(cx, cy)
        }
        colOff += w.widthPanels
    }
    // A coord on a wall outside groupWalls has no position here.
    return null
}

// ── Y-cable branch geometry ──────────────────────────────────────────────

// Data for drawing a Y-cable junction
data class YCableLayout(
    val branchStarts: List<Offset>,      // pixel start of each branch (first panel center)
    val junction: Offset,               // pixel position of the Y junction
)

/**
 * Computes a [YCableLayout] for a split circuit.
 * Returns null unless at least two branches have a panel in this group.
 */
fun yCableLayout(
    branches: List<List<PanelCoord>>,
    groupWalls: List<ScreenWall>,
    panelW: Float,
    offsetX: Float,
    offsetY: Float,
    viewFromRear: Boolean,
): YCableLayout? {
    /**
     * Holds a branch's first visible centre and a unit direction pointing away from the rest of
     * the branch.
     */
    data class Start(val pos: Offset, val dir: Offset)
    /**
     * The direction runs from the second visible centre back toward the first, so it points out of
     * the chain's open end.
     */
    fun startAndDir(branch: List<PanelCoord>): Start? {
        val centers = branch.mapNotNull {
            panelCenterXY(it, groupWalls, panelW, offsetX, offsetY, viewFromRear)
        }
        if (centers.isEmpty()) return null
        val pos = centers.first()
        val dir = if (centers.size >= 2) {
            val raw = Offset(pos.x - centers[1].x, pos.y - centers[1].y)
            val len = sqrt(raw.x * raw.x + raw.y * raw.y)
            // When the first two centres coincide, or a branch has one visible panel, the
            // direction defaults to straight up on screen.
            if (len > 1e-3f) Offset(raw.x / len, raw.y / len) else Offset(0f, -1f)
        } else Offset(0f, -1f)
        return Start(pos, dir)
    }
    /**
     * Branches with no visible panels are dropped before the count check.
     */
    val ends = branches.mapNotNull { startAndDir(it) }
    if (ends.size < 2) return null
    /**
     * The junction is pushed out 0.6 panel widths from the midpoint of the first two starts.
     */
    val yLen   = panelW * 0.6f
    val s0 = ends[0]
    val s1 = ends[1]
    val mid    = Offset((s0.pos.x + s1.pos.x) / 2f, (s0.pos.y + s1.pos.y) / 2f)
    val avgDir = Offset((s0.dir.x + s1.dir.x) / 2f, (s0.dir.y + s1.dir.y) / 2f)
    /**
     * Starts (100,200) and (140,200) with both directions up and panelW 40 give a junction at
     * (120,176). Opposite directions average to zero and leave the junction at the midpoint.
     */
    val junc   = Offset(mid.x + avgDir.x * yLen, mid.y + avgDir.y * yLen)
    /**
     * branchStarts keeps every visible branch start, though the stems use only the first two.
     */
    return YCableLayout(
        branchStarts = ends.map { it.pos },
        junction     = junc
    )
}

// ── Public composable ──

/**
 * Read-only wiring diagram for a wall's processor group, scaled to fit the available space.
 */
@Composable
fun WiringDiagramCanvas(
    wall: ScreenWall,
    allWalls: List<ScreenWall>,
    signalMode: Boolean,
    viewFromRear: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Grouped walls bring in every non-empty member of their group. An ungrouped wall is shown
    // alone.
    val groupWalls = if (wall.processorGroupID != null)
        allWalls.filter { it.processorGroupID == wall.processorGroupID && !it.isEmpty }
    else listOf(wall)

    // The first group member supplies the signal and power wiring for the whole group.
    val primary    = groupWalls.firstOrNull() ?: wall
    val wiring     = primary.signalWiring
    val powerWiring = primary.powerWiring
    val totalCols  = groupWalls.sumOf { it.widthPanels }
    // Content height is measured in panel widths, so panelW times this gives pixels.
    val contentH   = wiringContentH(groupWalls)
    val textMeasurer = rememberTextMeasurer()
    // Processor numbering is worked out from the primary wall, which is the wall the drawing is
    // passed as.
    val procOffset = globalProcessorOffset(primary, allWalls)

    BoxWithConstraints(modifier) {
        val canvasW = constraints.maxWidth.toFloat()
        val canvasH = constraints.maxHeight.toFloat()
        // Nothing is drawn for an empty group or a zero-sized area.
        if (totalCols == 0 || contentH <= 0f || canvasW <= 0f || canvasH <= 0f) return@BoxWithConstraints

        // The 24 px margin is split evenly around the grid by the centring below.
        val margin = 24f
        // The largest panel width that fits both directions, with a floor of 2 px. For an 800×400
        // area, 10 columns and contentH 2.5, the candidates are 77.6 and 150.4, so panelW is 77.6.
        val panelW = maxOf(2f, minOf(
            (canvasW - margin) / totalCols,
            (canvasH - margin) / contentH,
        ))
        val gridW  = panelW * totalCols
        val gridH  = panelW * contentH
        // Centres the grid, leaving equal space on opposite sides.
        val offsetX = (canvasW - gridW) / 2f
        val offsetY = (canvasH - gridH) / 2f

        Canvas(Modifier.fillMaxSize()) {
            // No port or circuit is selected here, so all power circuits draw at the equal 0.45
            // alpha.
            drawWiringGrid(
                groupWalls = groupWalls,
                wiring = wiring,
                powerWiring = powerWiring,
                signalMode = signalMode,
                selectedPortID = null,
                panelW = panelW,
                offsetX = offsetX,
                offsetY = offsetY,
                viewFromRear = viewFromRear,
                textMeasurer        = textMeasurer,
                wall                = primary,
                allWalls            = allWalls,
                globalProcessorOffset = procOffset,
            )
        }
    }
}
