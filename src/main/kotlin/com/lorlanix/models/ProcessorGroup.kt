/*
 * Derives hardware sizing for a group of screen walls: output ports, canvas size, distribution
 * boxes and processor counts. Settings such as redundancy, processor type, manual canvas size,
 * signal wiring and group modes are read from the first wall only, so wall order matters. Several
 * getters call walls.first() and throw on an empty list. The getters build on each other:
 * processorsNeeded reads canvasTotalPixels and combinedPorts, baseProcessorCount reads
 * processorsNeeded, and xdBoxesNeeded and canAccept read combinedPorts.
 */
package com.lorlanix.models

import java.util.UUID

data class ProcessorGroup(
    val groupID: UUID?,
    val walls: List<ScreenWall>
) {
    /**
     * Empty and projector walls are left out. MOST_EFFICIENT walls pool their pixels against the
     * first wall's maxPixelsPerPort, rounded up with a minimum of 1 and doubled under redundancy;
     * e.g. 1,000,000 pixels at 650,000 gives 2, or 4 with redundancy. SIMPLEST walls add their own
     * portsNeeded, and nulls are dropped. Walls with any other formula add nothing.
     */
    val combinedPorts: Double
        get() {
            if (walls.isEmpty()) return 0.0
            val primary = walls.first()
            val r = if (primary.redundancy) 2.0 else 1.0
            val greedy = walls.filter { !it.isEmpty && !it.isProjector && it.portFormula == PortFormula.MOST_EFFICIENT }
            val simplestWalls = walls.filter { !it.isEmpty && !it.isProjector && it.portFormula == PortFormula.SIMPLEST }
            var total = 0.0
            if (greedy.isNotEmpty()) {
                // Most-efficient walls share one pixel budget across the whole group
                val groupPixels = greedy.sumOf { it.widthPanels * it.heightRows * it.pixelsWide * it.pixelsTall }
                val maxPPP = primary.maxPixelsPerPort
                // A non-positive limit skips the pooled walls entirely rather than dividing by
                // zero.
                if (maxPPP > 0) {
                    total += maxOf(1, Math.ceil(groupPixels.toDouble() / maxPPP).toInt()) * r
                }
            }
            total += simplestWalls.mapNotNull { it.portsNeeded }.sum()
            return total
        }

    val combinedPixels: Int
        get() = walls.sumOf { it.totalPixels }

    val maxSingleWidth: Int
        get() = walls.maxOfOrNull { it.pixelWidth } ?: 0

    val combinedTotalWidth: Int
        get() = walls.sumOf { it.pixelWidth }

    /**
     * A manual width on the first wall wins, then the remap width. Otherwise the width is the span
     * from the leftmost to the rightmost edge of the non-empty walls; e.g. walls at 0 and 1920,
     * each 1920 wide, give 3840.
     */
    val canvasPixelWidth: Int
        get() {
            val primary = walls.first()
            primary.manualCanvasWidth?.let { return it }
            if (walls.hasCanvasRemap) return walls.canvasRemapPixelWidth
            val nonEmpty = walls.filter { !it.isEmpty }
            if (nonEmpty.isEmpty()) return 0
            val maxRight = nonEmpty.maxOf { it.groupPanelCol + it.pixelWidth }
            val minLeft = nonEmpty.minOf { it.groupPanelCol }
            return maxRight - minLeft
        }

    /**
     * Same precedence and span rule as the width, measured on rows.
     */
    val canvasPixelHeight: Int
        get() {
            val primary = walls.first()
            primary.manualCanvasHeight?.let { return it }
            if (walls.hasCanvasRemap) return walls.canvasRemapPixelHeight
            val nonEmpty = walls.filter { !it.isEmpty }
            if (nonEmpty.isEmpty()) return 0
            val maxBottom = nonEmpty.maxOf { it.groupPanelRow + it.pixelHeight }
            val minTop = nonEmpty.minOf { it.groupPanelRow }
            return maxBottom - minTop
        }

    val canvasTotalPixels: Int
        get() = canvasPixelWidth * canvasPixelHeight

    /**
     * Highest processor index used in the wiring plus one, doubled for processor redundancy; e.g.
     * a maximum index of 2 gives 3, or 6 with redundancy. Returns null when there is no wiring or
     * no assignment.
     */
    val processorsFromWiring: Int?
        get() {
            val primary = walls.firstOrNull() ?: return null
            val wiring = primary.signalWiring ?: return null
            if (wiring.assignments.isEmpty()) return null
            val maxIdx = wiring.assignments.maxOfOrNull { it.portID.processorIndex } ?: 0
            val rMult = if (primary.processorRedundancy) 2 else 1
            return (maxIdx + 1) * rMult
        }

    val combinedPortsFromWiring: Double?
        get() {
            val primary = walls.firstOrNull() ?: return null
            val wiring = primary.signalWiring ?: return null
            if (wiring.assignments.isEmpty()) return null
            // Port redundancy, not processor redundancy, decides both the argument and the
            // doubling.
            val base = wiring.primaryPortCount(primary.processorType.usesXDBoxes, primary.redundancy)
            return base.toDouble() * (if (primary.redundancy) 2.0 else 1.0)
        }

    val xdBoxesFromWiringCombined: Int?
        get() {
            val primary = walls.firstOrNull() ?: return null
            if (!primary.processorType.usesDistributionBoxes) return null
            val wiring = primary.signalWiring ?: return null
            if (wiring.assignments.isEmpty()) return null
            // Only assignments on processor indices below this count are counted, with a default
            // of 1 when the first wall has none set.
            val base = primary.baseProcessorCount ?: 1
            val boxes = wiring.assignments.filter { it.portID.processorIndex < base }
                .map { "${it.portID.processorIndex}-${it.portID.xdSection.rawValue}" }.toSet()
            return if (boxes.isEmpty()) null else boxes.size
        }

    val mirrorMode: Boolean get() = walls.firstOrNull()?.groupMirrorMode ?: false
    val unifiedMode: Boolean get() = walls.firstOrNull()?.groupUnifiedMode ?: false

    /**
     * Returns 0 when there are no ports, no walls, or no box size for the processor. In
     * independent mode each wall's own box count is summed.
     */
    val xdBoxesNeeded: Int
        get() {
            val totalPorts = combinedPorts
            if (totalPorts <= 0.0) return 0
            val primary = walls.firstOrNull() ?: return 0
            val proc = primary.processorType
            val boxPortCount = proc.portsPerDistributionBox ?: return 0
            if (!mirrorMode && !unifiedMode) {
                return walls.mapNotNull { it.xdBoxesNeeded }.sum()
            }
            // Shared modes: spread the display ports evenly over the processors, then box each share
            val r = if (primary.redundancy) 2.0 else 1.0
            // Redundancy is removed so that only display ports are spread, while the processor
            // count below still uses the full total.
            val displayPorts = (totalPorts / r).toInt()
            val shareProcCount = maxOf(1, Math.ceil(totalPorts / proc.portsPerUnit).toInt())
            var sum = 0
            for (i in 0 until shareProcCount) {
                // Integer division splits the ports so shares differ by at most one and add up to
                // displayPorts; e.g. 10 ports over 3 processors give 3, 3 and 4.
                val p = (i + 1) * displayPorts / shareProcCount - i * displayPorts / shareProcCount
                // Each share is boxed separately and rounded up, so leftovers are not pooled
                // across processors.
                if (p > 0) sum += Math.ceil(p.toDouble() / boxPortCount).toInt() * (if (primary.redundancy) 2 else 1)
            }
            return sum
        }

    val processorsNeeded: Int
        get() {
            if (walls.isEmpty()) return 0
            val primary = walls.first()
            val proc = primary.processorType
            val pixNeeded = Math.ceil(canvasTotalPixels.toDouble() / proc.maxTotalPixels).toInt()
            val portsNeeded = Math.ceil(combinedPorts / proc.portsPerUnit).toInt()
            // A single wall must also fit each processor's width and height limits on their own;
            // e.g. 5000 px wide at a 3840 limit needs 2 even if pixels and ports fit in 1.
            if (walls.size == 1) {
                val horizontalNeeded = Math.ceil(canvasPixelWidth.toDouble() / proc.maxPixelWidth).toInt()
                val verticalNeeded = Math.ceil(canvasPixelHeight.toDouble() / proc.maxPixelHeight).toInt()
                val count = maxOf(pixNeeded, portsNeeded, horizontalNeeded, verticalNeeded, 1)
                val rMult = if (walls.first().processorRedundancy) 2 else 1
                return count * rMult
            }
            val maxW = proc.maxPixelWidth
            val maxH = proc.maxPixelHeight
            val colsNeeded = maxOf(1, Math.ceil(canvasPixelWidth.toDouble() / maxW).toInt())
            val rowsNeeded = maxOf(1, Math.ceil(canvasPixelHeight.toDouble() / maxH).toInt())
            val hasRemap = walls.hasCanvasRemap
            data class Rect(val x1: Int, val y1: Int, val x2: Int, val y2: Int)
            val rects = mutableListOf<Rect>()
            for (w in walls) {
                if (w.isEmpty) continue
                val split = w.canvasSplitCol
                /**
                 * Under a remap, a wall split at a column inside its width becomes two rectangles:
                 * the first split columns stay at the group position and the rest move to the
                 * split offset.
                 */
                if (hasRemap && split != null && split > 0 && split < w.widthPanels) {
                    val p1W = split * w.pixelsWide
                    rects.add(Rect(w.groupPanelCol, w.groupCanvasY, w.groupPanelCol + p1W, w.groupCanvasY + w.pixelHeight))
                    val p2W = (w.widthPanels - split) * w.pixelsWide
                    rects.add(Rect(w.canvasSplitOffsetX, w.canvasSplitOffsetY, w.canvasSplitOffsetX + p2W, w.canvasSplitOffsetY + w.pixelHeight))
                    continue
                }
                if (hasRemap) {
                    // A canvas Y of 0 is treated as unset and falls back to the panel row.
                    val rY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
                    rects.add(Rect(w.groupPanelCol, rY, w.groupPanelCol + w.pixelWidth, rY + w.pixelHeight))
                    continue
                }
                rects.add(Rect(w.groupPanelCol, w.groupPanelRow, w.groupPanelCol + w.pixelWidth, w.groupPanelRow + w.pixelHeight))
            }
            // Count processor-sized canvas zones that at least one wall overlaps. Without a remap or
            // a manual size the canvas is measured from the top-left wall, so the zones start there.
            val nonEmpty = walls.filter { !it.isEmpty }
            val originX = if (hasRemap || primary.manualCanvasWidth != null) 0 else nonEmpty.minOfOrNull { it.groupPanelCol } ?: 0
            val originY = if (hasRemap || primary.manualCanvasHeight != null) 0 else nonEmpty.minOfOrNull { it.groupPanelRow } ?: 0
            var occupiedCells = 0
            for (row in 0 until rowsNeeded) {
                for (col in 0 until colsNeeded) {
                    val zX1 = originX + col * maxW; val zX2 = originX + (col + 1) * maxW
                    val zY1 = originY + row * maxH; val zY2 = originY + (row + 1) * maxH
                    // Strict comparisons mean a wall that only touches a zone edge does not occupy
                    // it; a wall spanning 0 to 3840 with a 3840 limit fills only the first column.
                    val occupied = rects.any { it.x1 < zX2 && it.x2 > zX1 && it.y1 < zY2 && it.y2 > zY1 }
                    if (occupied) occupiedCells++
                }
            }
            // Occupied zones are still raised to the pixel and port minimums.
            val count = maxOf(occupiedCells, pixNeeded, portsNeeded, 1)
            val rMult = if (walls.firstOrNull()?.processorRedundancy == true) 2 else 1
            return count * rMult
        }

    val sx40sNeeded: Int get() = processorsNeeded

    /**
     * Removes the processor-redundancy doubling, with a minimum of 1.
     */
    val baseProcessorCount: Int
        get() {
            val rMult = if (walls.firstOrNull()?.processorRedundancy == true) 2 else 1
            return if (rMult > 1) maxOf(1, processorsNeeded / rMult) else processorsNeeded
        }

    /**
     * Checks that adding the wall keeps the summed ports and summed wall pixels, not canvas
     * pixels, within one processor unit. An empty group uses the new wall's processor type, and a
     * null portsNeeded counts as 0.
     */
    fun canAccept(wall: ScreenWall): Boolean {
        val proc = walls.firstOrNull()?.processorType ?: wall.processorType
        val newPorts = combinedPorts + (wall.portsNeeded ?: 0.0)
        val newPixels = combinedPixels + wall.totalPixels
        return newPorts <= proc.portsPerUnit && newPixels <= proc.maxTotalPixels
    }
}
