package com.lorlanix.models

import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.serialization.Serializable

@Serializable
data class ScreenWall(
    var id: UUID = UUID.randomUUID(),
    var name: String = "Screen 1",
    var groupName: String = "Main Room",
    var widthPanels: Int = 2,
    var heightRows: Int = 1,
    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,
    var product: ProductType = ProductType.RALTO,
    var processorType: ProcessorType = ProcessorType.NOVA_SX20,
    var processorGroupID: UUID? = null,
    var subgroupID: UUID? = null,
    var processorPoolID: UUID? = null,
    var frequency: Frequency = Frequency.HZ_3840,
    var bitDepth: BitDepth = BitDepth.BIT_10,
    var portFormula: PortFormula = PortFormula.MOST_EFFICIENT,
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.AUTO,
    var redundancy: Boolean = false,
    var processorRedundancy: Boolean = false,
    var brightnessPercent: Double = 50.0,
    var extraProcessors: Int = 0,
    // Manual canvas override (raw pixel values, null = auto)
    var manualCanvasHeight: Int? = null,
    var manualCanvasOffsetY: Int = 0,
    var signalWiring: SignalWiringData? = null  // per-port panel assignment
) {

    // ── Canvas row / pixel geometry ────────────────────────────────────────
    // Rows (full and half) and pixel height that overlap the manual canvas window.
    val canvasLogicalRowStats: CanvasLogicalRowStats
        get() {
            // Without a manual height or offset, the whole wall is the canvas, so the wall's own
            // row and pixel totals apply.
            if (manualCanvasHeight == null && manualCanvasOffsetY == 0) {
                return CanvasLogicalRowStats(
                    fullRows = getFullRows(),
                    halfRowCount = getHalfRowCount(),
                    pixelHeight = getPixelHeight()
                )
            }
            val cy1 = manualCanvasOffsetY
            // A null manual height leaves the window open down to the bottom of the wall.
            val cy2 = cy1 + (manualCanvasHeight ?: Int.MAX_VALUE)
            var y = 0; var f = 0; var h = 0; var px = 0
            for (row in 0 until heightRows) {
                // Whether a row is half height is read from column 0 alone, so a row counts as
                // wholly half or wholly full.
                val half = isHalfHeightPanel(row, 0)
                // Half rows use integer halving; a 175-pixel panel gives an 87-pixel half row.
                val rh = if (half) getPixelsTall() / 2 else getPixelsTall()
                val ry2 = y + rh
                // A row partly inside the window adds one to the full or half count, but only its
                // overlapping pixel lines go into px.
                if (y < cy2 && ry2 > cy1) {
                    // For a 168-pixel row at y 0 and a window starting at 100, 68 pixel lines
                    // times the panel width are added.
                    px += (minOf(ry2, cy2) - maxOf(y, cy1)) * getPixelsWide()
                    if (half) h++ else f++
                }
                y += rh
            }
            // Dividing px back by the width gives the pixel height inside the window; the floor of
            // 1 avoids division by zero for a zero-width panel.
            return CanvasLogicalRowStats(f, h, px / maxOf(1, getPixelsWide()))
        }

    // ── Dimension display ──────────────────────────────────────────────────
    fun getDimensionsFt(): String {
        if (isEmpty) return ""
        return "${(widthPanels * getPanelWidthFt()).rounded1}w × ${(getHeightPanels() * getPanelHeightFt()).rounded1}h (ft)"
    }

    fun getDimensionsM(): String {
        if (isEmpty) return ""
        return "${(widthPanels * getPanelWidthM()).rounded1}w × ${(getHeightPanels() * getPanelHeightM()).rounded1}h (m)"
    }

    // Projector walls show their grid of projectors (columns × rows); other walls
    // show metres or feet.
    fun dimensions(useMetric: Boolean): String =
        if (isProjector) "$widthPanels × $heightRows projectors"
        else if (useMetric) getDimensionsM() else getDimensionsFt()

    // ── Power + Weight ─────────────────────────────────────────────────────
    // Corner tiles replace a regular tile's watts:
    //   Graphite Half : each corner adds 100 − panel watts
    //   Others        : each corner adds 100 − panel watts on a half-height end row,
    //                   260 − panel watts on a full-height end row
    private val cornerTilePowerDelta: Double
        get() {
            val corners = activeCornerTiles
            if (corners.isEmpty()) return 0.0
            var delta = 0.0
            for (corner in corners) {
                if (product == ProductType.GRAPHITE_HALF) {
                    delta += 100.0 - wattsPerPanel
                } else {
                    // Top corners sit on the first row and bottom corners on the last, so each
                    // uses that row's half-height flag.
                    val onHalfRow = if (corner.isTop) firstRowHalf else lastRowHalf
                    delta += if (onHalfRow) 100.0 - wattsPerPanel else 260.0 - wattsPerPanel
                }
            }
            return delta
        }

    private val cornerTileWeightDelta: Double
        get() {
            val corners = activeCornerTiles
            if (corners.isEmpty()) return 0.0
            val cornerLbs = 15.873120000000002  // corner tile weight in lbs
            var delta = 0.0
            for (corner in corners) {
                if (product == ProductType.GRAPHITE) {
                    val onHalfRow = if (corner.isTop) firstRowHalf else lastRowHalf
                    // On a full-height Graphite end row the corner takes the full tile's place and
                    // a half tile is added back.
                    delta += if (onHalfRow) (cornerLbs - weightPerHalfTile)
                             else (cornerLbs + weightPerHalfTile - weightPerFullTile)
                } else {
                    delta += cornerLbs - weightPerFullTile
                }
            }
            return delta
        }

    val powerWatts: Double?
        get() {
            if (isEmpty) return null
            val half = product.halfHeightProduct
            // Half tiles draw the half-height product's watts only when that product exists and
            // half tiles are present; otherwise every tile uses the wall product's watts.
            return if (half != null && getHalfTileCount() > 0) {
                getFullTileCount() * wattsPerPanel + getHalfTileCount() * half.wattsPerPanel + cornerTilePowerDelta
            } else {
                getTotalPanelCount() * wattsPerPanel + cornerTilePowerDelta
            }
        }

    /**
     * Power scales linearly with brightness; 50% gives half the full-brightness watts.
     */
    val adjustedPowerWatts: Double?
        get() = powerWatts?.let { it * (brightnessPercent / 100.0) }

    private val tileWeightLbs: Double
        get() {
            val half = product.halfHeightProduct
            val base = if (half != null)
                getFullTileCount() * weightPerFullTile + getHalfTileCount() * half.weightPerFullTile
            else
                getTotalPanelCount() * weightPerFullTile
            return base + cornerTileWeightDelta
        }

    val panelWeightLbs: Double get() = tileWeightLbs

    private val signalPowerWeightLbs: Double
        get() {
            if (isEmpty || isProjector) return 0.0
            val kgToLbs = 2.2046
            var weight = 0.0

            // Processing - boxes
            xdBoxesNeeded?.let { xd ->
                val kgPerBox = if (processorType.usesQDSBoxes) 3.5 else 4.7
                weight += xd * kgPerBox * kgToLbs
            }

            // Signal cables - 1kg per cable
            portsNeeded?.let { ports ->
                val cableCount = ceil(ports / 2.0)
                weight += cableCount * 1.0 * kgToLbs
                if (redundancy) {
                    weight += cableCount * 1.0 * kgToLbs
                }
            }

            // Data jumper kits
            val gpTileCount = if (product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF)
                getTotalPanelCount() else 0
            weight += gpTileCount * 0.1 * kgToLbs
            weight += gpTileCount * 0.15 * kgToLbs

            // SOCAPEX + latches
            val socapexQty = widthPanels / 2 / 6
            weight += socapexQty * 6.8 * kgToLbs
            weight += socapexQty * 27.0 * kgToLbs

            return weight
        }

    // Distribution-box weight only.
    val processingWeightLbs: Double
        get() {
            if (isEmpty || isProjector) return 0.0
            if (!processorType.usesDistributionBoxes) return 0.0
            val xd = xdBoxesNeeded ?: return 0.0
            val kg = if (processorType.usesQDSBoxes) 3.5 else 4.7
            return xd * kg * 2.2046
        }

    // Signal and power weight without the distribution boxes, never below zero.
    val cableWeightLbs: Double
        get() = maxOf(0.0, signalPowerWeightLbs - processingWeightLbs)

    val weightLbs: Double?
        get() {
            if (isEmpty) return null
            return (tileWeightLbs + signalPowerWeightLbs).ceiledTo(2)
        }

    // ── Port count ─────────────────────────────────────────────────────────
    //
    // Pixel cap per port. Helios uses its switch-mode budget; other processors
    // use their fixed cap, or a budget from refresh rate and bit depth (halved
    // for ULL).
    val maxPixelsPerPort: Int
        get() {
            if (processorType == ProcessorType.MEGAPIXEL_HELIOS) {
                return ProcessorType.heliosPixelsPerPort(frequency.hz, bitDepth.bits, heliosSwitchMode)
            }
            processorType.fixedMaxPixelsPerPort?.let { return it }
            val ullDivisor = if (bitDepth.isULL) 2 else 1
            // At 3840 Hz and 10 bits this is 252,000,000 / 38,400 = 6,562 pixels (integer
            // division); ULL halves it to 3,281.
            return 252_000_000 / (frequency.hz * bitDepth.bits) / ullDivisor
        }

    // Panel cap from pixel cap. Graphite rounds down to half panels (e.g. 5.5),
    // other products to whole panels.
    fun getMaxPanelsPerPort(): Double {
        // A raw fit of 5.8 panels becomes 5.5 for Graphite and 5 for others.
        val raw = maxPixelsPerPort.toDouble() / (getPixelsWide() * getPixelsTall())
        return if (product == ProductType.GRAPHITE) floor(raw * 2) / 2 else floor(raw)
    }

    val portsNeeded: Double?
        get() {
            if (isEmpty || isProjector) return null
            // Processor redundancy doubles ports here only for Helios; for other processors it is
            // handled in the processor count.
            val r = if (redundancy || (processorType == ProcessorType.MEGAPIXEL_HELIOS && processorRedundancy)) 2.0 else 1.0

            val cwp = getCanvasWidthPanels()        // panels across
            val rowStats = canvasLogicalRowStats

            val effectivePorts = if (processorType == ProcessorType.MEGAPIXEL_HELIOS) {
                // Helios: when a whole column fits in one port, columns are packed
                // across ports; otherwise every column gets its own ports, each
                // carrying half of the per-port chain.
                val tilePx = getPixelsWide() * getPixelsTall()
                val colHeight = rowStats.fullRows + rowStats.halfRowCount
                val colPx = colHeight * tilePx
                // Chain cap is counted in whole tiles per port.
                val chainCapPerPort = maxPixelsPerPort / maxOf(1, tilePx)
                if (colPx <= maxPixelsPerPort) {
                    // Cross-column packing — fewest ports.
                    val colsPerPort = maxOf(1, maxPixelsPerPort / maxOf(1, colPx))
                    // With 7 columns and 2 columns fitting in one port, 4 ports are needed.
                    ceil(cwp.toDouble() / colsPerPort).toInt()
                } else {
                    // Stacked: each column needs ceil(colHeight / (chainCapPerPort / 2)) ports.
                    val portsPerCol = ceil(
                        colHeight.toDouble() / maxOf(1, chainCapPerPort / 2)
                    ).toInt()
                    cwp * portsPerCol
                }
            } else {
                when (portFormula) {
                    PortFormula.MOST_EFFICIENT -> {
                        val fullPanelPx = getPixelsWide() * getPixelsTall()
                        val halfPanelPx = getPixelsWide() * (getPixelsTall() / 2)
                        // All canvas pixels are pooled and split across ports regardless of column
                        // boundaries.
                        val totalPx = cwp * (rowStats.fullRows * fullPanelPx + rowStats.halfRowCount * halfPanelPx)
                        ceil(totalPx.toDouble() / maxPixelsPerPort).toInt()
                    }
                    PortFormula.SIMPLEST -> {
                        val pixelsPerColumn = getPixelsWide() * rowStats.pixelHeight
                        // Columns are never split across ports, so leftover room on each port goes
                        // unused.
                        val columnsPerPort = maxOf(1, maxPixelsPerPort / maxOf(1, pixelsPerColumn))
                        ceil(cwp.toDouble() / columnsPerPort).toInt()
                    }
                }
            }

            // At least one port is kept even when the canvas window covers no rows, before the
            // redundancy factor is applied.
            return maxOf(1, effectivePorts) * r
        }

    // ── XD Box count ───────────────────────────────────────────────────────
    //
    // Ports are split across processors first; distribution boxes are then
    // counted per processor.
    val xdBoxesNeeded: Int?
        get() {
            if (!processorType.usesDistributionBoxes) return null
            val p = portsNeeded ?: return null
            if (p <= 0.0) return null
            val portsPerBox = processorType.portsPerDistributionBox ?: return null
            val r = if (redundancy) 2.0 else 1.0
            // Ports are reduced to the non-redundant count before being spread over processors.
            val basePorts = (p / r).toInt()
            val procCount = maxOf(1, ceil(p / processorType.portsPerUnit).toInt())
            val total = (0 until procCount).sumOf { i ->
                val procPorts = (i + 1) * basePorts / procCount - i * basePorts / procCount
                // Each processor rounds its own box count up, so boxes are not shared between
                // processors; the count then doubles under redundancy.
                if (procPorts > 0) ceil(procPorts.toDouble() / portsPerBox).toInt() * r.toInt() else 0
            }
            // A total of zero becomes null rather than 0.
            return total.takeIf { it > 0 }
        }

    // Port count from the user's signal wiring. With processor redundancy on
    // processors that share cables, only the assignments on the first half of the
    // processors count; with port redundancy the count doubles.
    fun getPortsFromWiring(): Double? {
        if (isEmpty) return null
        val wiring = signalWiring ?: return null
        if (wiring.assignments.isEmpty()) return null
        val usesSharedCables = processorType.usesDistributionBoxes || processorType.usesHeliosSwitches
        val effectiveWiring = if (processorRedundancy && usesSharedCables) {
            // The first half of the standalone processors are treated as the primaries; the count
            // includes extra processors, so 4 gives 2.
            val baseCount = (getProcessorsNeededAlone() ?: 1) / 2
            SignalWiringData(
                wiring.assignments.filter { it.portID.processorIndex < baseCount }
            )
        } else {
            wiring
        }
        val base = effectiveWiring.primaryPortCount(processorType.usesXDBoxes, redundancy)
        return base * (if (redundancy) 2.0 else 1.0)
    }

    // Distribution-box count from the wiring: distinct (processor, XD section)
    // pairs used on the base processors.
    fun getXdBoxesFromWiring(): Int? {
        if (!processorType.usesDistributionBoxes) return null
        val wiring = signalWiring ?: return null
        if (wiring.assignments.isEmpty()) return null
        // With no base count, only processor 0 is considered.
        val baseCount = getBaseProcessorCount() ?: 1
        val used = wiring.assignments
            .filter { it.portID.processorIndex < baseCount }
            .map { "${it.portID.processorIndex}-${it.portID.xdSection.rawValue}" }
            .toSet()
        return used.size.takeIf { it > 0 }
    }

    // ── Processor count ────────────────────────────────────────────────────
    //
    // Processors needed to hold the canvas, without redundancy or extras: the
    // largest split by total pixels, ports, raster width and raster height.
    fun getBaseProcessorCount(): Int? {
        if (isEmpty) return null
        // Each limit gives its own processor count, and the largest one wins; 1.2 times the pixel
        // budget gives 2.
        val pxSplit    = ceil(getTotalPixels().toDouble()    / processorType.maxTotalPixels).toInt()
        val portSplit  = ceil((portsNeeded ?: 0.0) / processorType.portsPerUnit).toInt()
        val widthSplit = ceil(getEffectiveCanvasWidth().toDouble()  / processorType.maxPixelWidth).toInt()
        val heightSplit = ceil(getEffectiveCanvasHeight().toDouble() / processorType.maxPixelHeight).toInt()
        return maxOf(pxSplit, portSplit, widthSplit, heightSplit, 1).takeIf { it > 0 }
    }

    // Standalone processor count: base count, doubled for processor redundancy,
    // plus extra processors.
    fun getProcessorsNeededAlone(): Int? {
        val base = getBaseProcessorCount() ?: return null
        return base * (if (processorRedundancy) 2 else 1) + extraProcessors
    }

    fun getSx40NeededAlone(): Int? = getProcessorsNeededAlone()

    // True when the canvas needs more than one processor.
    val exceedsProcessorCapacity: Boolean
        get() = (getBaseProcessorCount() ?: 0) > 1

    // Human-readable list of the limits that split this wall across multiple
    // processors. Null when the canvas fits one processor or no listed limit
    // is breached.
    val processorSplitReason: String?
        get() {
            val base = getBaseProcessorCount() ?: return null
            // Reasons are listed only when the wall needs more than one processor.
            if (base <= 1) return null
            val reasons = mutableListOf<String>()
            portsNeeded?.let { p ->
                if (p > processorType.portsPerUnit) {
                    reasons += "${p.toInt()} ports > ${processorType.portsPerUnit} port limit"
                }
            }
            val pxSplit = ceil(getTotalPixels().toDouble() / processorType.maxTotalPixels).toInt()
            if (pxSplit > 1) reasons += "total pixels exceed ${processorType.shortName} budget"
            // This check uses the full wall's pixel width, not the effective canvas width used in
            // the split.
            if (getPixelWidth() > processorType.maxPixelWidth) {
                reasons += "${getPixelWidth()}px wide > ${processorType.maxPixelWidth}px raster limit"
            }
            if (getPixelHeight() > processorType.maxPixelHeight) {
                reasons += "${getPixelHeight()}px tall > ${processorType.maxPixelHeight}px raster limit"
            }
            return if (reasons.isEmpty()) null else reasons.joinToString(" · ")
        }

}
