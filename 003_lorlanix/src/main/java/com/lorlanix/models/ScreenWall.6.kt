package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ScreenWall(
    var id: UUID = UUID.randomUUID(),
    var name: String = "Screen 1",
    var groupName: String = "Group 1",
    var widthPanels: Int = 4,
    var heightRows: Int = 2,
    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,
    var product: ProductType = ProductType.empty,
    var processorType: ProcessorType = ProcessorType.brompton_sx40,
    var processorGroupID: UUID? = null,
    var subgroupID: UUID? = null,
    var subgroupName: String = "",
    var processorPoolID: UUID? = null,
    var frequency: Frequency = Frequency.hz60,
    var bitDepth: BitDepth = BitDepth.bit16,
    var portFormula: PortFormula = PortFormula.data5,
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.single_chain,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.cdMirror,
    var mxReceivingCard: MXReceivingCard = MXReceivingCard.npc_min_vdwh,
    var mxPortMode: MXPortMode = MXPortMode.standard,
    var mxConnection: MXSignalConnection = MXSignalConnection.serial_cat6,
    var mxCvtBox: MXCvtBox = MXCvtBox.none,
    var mxFiber: MXFiberType = MXFiberType.none,
    var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.none,
    var mxCustomBackups: MutableList<MXBackupPair> = mutableListOf(),
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.balance,
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.balance,
    var powerWattFormula: PowerWattFormula = PowerWattFormula.typical600,
    var powerPortFormula: PortFormula = PortFormula.data4,
    var powerYCableEnabled: Boolean = false,
    var roundedCorners: Boolean = false,
    var selectedSpecialFixtures: MutableList<String> = mutableListOf(),
    var cornerTiles: Set<CornerPosition> = mutableSetOf(),
    var triangleTiles: Set<TrianglePosition> = mutableSetOf(),
    var bigTriangleTiles: Set<BigTrianglePosition> = mutableSetOf(),
    var customSpec: CustomProduct? = null,
    var catalogProductId: String? = null,
    var catalogSpecOverride: CustomProduct? = null,
    var projectorSpec: ProjectorSpec? = null,
    var redundancy: Boolean = false,
    var cdRedundancy: Boolean = false,
    var processorRedundancy: Boolean = false,
    var brightnessPercent: Double = 100.0,
    var rigging: RiggingMethod = RiggingMethod.none,
    var colorIndex: Int = 0,
    var groupMirrorMode: Boolean = false,
    var groupUnifiedMode: Boolean = false,
    var groupPanelCol: Int = 0,
    var groupPanelRow: Int = 0,
    /** Producer canvas position (col, row). */
    var producerPanelCol: Int = 0,
    var producerPanelRow: Int = 0,
    var producerPositionInitialized: Boolean = false,
    var previzOrientation: PrevizOrientation = PrevizOrientation.horizontal,
    var groupCanvasY: Int = 0,
    var canvasSplitCol: Int? = null,
    var processorSplitCols: MutableList<Int>? = null,
    var canvasSplitOffsetX: Int = 0,
    var canvasSplitOffsetY: Int = 0,
    var groupSplitPx: Int? = null,
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.fill,
    var canvasSplitRows: Int = 1,
    var canvasRowSpacingY: Int = 0,
    var canvasSplitCols: Int = 1,
    var canvasColSpacingX: Int = 0,
    /** Extra processors added on top of the computed base processor count. */
    var extraProcessors: Int = 0,
    /** Standard that will power this screen's panels.  `null` = not declared. */
    var screenPowerStandard: PowerStandard? = null,
    /** Manual canvas size override. */
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    /** Offset of the panels within the manual canvas. */
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,
    /** Port-by-port signal wiring. `null` when no wiring is set. */
    var signalWiring: SignalWiringData? = null,
) {
    // MARK: - Computed properties

    /** Number of distribution boxes needed by formula. Returns null when the processor uses
        no distribution boxes or when the count cannot be computed. */
    val xdBoxesNeeded: Int?
        get() {
            // Null, not 0, means boxes do not apply or cannot be counted.
            if (!processorType.usesDistributionBoxes) return null
            val base = basePrimaryPorts ?: return null
            if (base <= 0) return null
            val portsPerBox = processorType.portsPerDistributionBox ?: return null
            // Only mirroredAllBoxes uses this. With 85 ports and 40 ports per unit it is 3, and
            // never less than 1.
            val procCount = maxOf(1, kotlin.math.ceil((portsNeeded ?: 0.0) / processorType.portsPerUnit).toInt())
            if (processorType.usesXDBoxes) {
                val ab = redundancy
                val cd = cdRedundancy
                // Primary ports are counted in blocks of 10 per box group.
                return when {
                    ab && cd -> mirroredAllBoxes(procCount, base, portsPerBox)
                    ab && !cd -> {
                        // A/B redundancy without CD: the first 10 ports are boxed twice and the
                        // rest once. With base 24 and portsPerBox 10: 1·2 + ceil(14/10) = 4.
                        val aBoxes = kotlin.math.ceil(minOf(base, 10).toDouble() / portsPerBox).toInt() * 2
                        val cdPorts = maxOf(0, base - 10)
                        val cdBoxes = if (cdPorts > 0) kotlin.math.ceil(cdPorts.toDouble() / portsPerBox).toInt() else 0
                        aBoxes + cdBoxes
                    }
                    !ab && cd -> {
                        // CD redundancy without A/B: ports 1–10 and 11–20 are boxed once each, and
                        // ports beyond 20 twice. With base 24 and portsPerBox 10: 1 + 1 + 1·2 = 4.
                        val aBoxes = kotlin.math.ceil(minOf(base, 10).toDouble() / portsPerBox).toInt()
                        val bBoxes = if (base > 10) kotlin.math.ceil(minOf(base - 10, 10).toDouble() / portsPerBox).toInt() else 0
                        val cPorts = maxOf(0, base - 20)
                        val cBoxes = if (cPorts > 0) kotlin.math.ceil(cPorts.toDouble() / portsPerBox).toInt() * 2 else 0
                        aBoxes + bBoxes + cBoxes
                    }
                    else -> kotlin.math.ceil(base.toDouble() / portsPerBox).toInt()
                }.takeIf { it > 0 }
            }
            // Outside XD boxes, redundancy mirrors every box.
            if (redundancy) return mirroredAllBoxes(procCount, base, portsPerBox).takeIf { it > 0 }
            return kotlin.math.ceil(base.toDouble() / portsPerBox).toInt().takeIf { it > 0 }
        }

    /** Port count derived from the signal wiring, or null when there is no wiring. */
    val portsFromWiring: Double?
        get() {
            if (isEmpty) return null
            val wiring = signalWiring ?: return null
            if (wiring.assignments.isEmpty()) return null
            val usesSharedCables = processorType.usesDistributionBoxes || processorType.usesHeliosSwitches
            // With processor redundancy on shared cables, only the first half of the processors count.
            val effectiveWiring = if (processorRedundancy && usesSharedCables) {
                // processorsNeededAlone is already doubled and includes extraProcessors, so
                // halving it keeps the primary processors only. It is never null here because
                // isEmpty returned earlier. With base 2, extra 1 and redundancy: 6 / 2 = 3, so
                // indices 0–2 are kept.
                val baseCount = (processorsNeededAlone ?: 1) / 2
                SignalWiringData(wiring.assignments.filter { it.portID.processorIndex < baseCount })
            } else {
                wiring
            }
            val base = effectiveWiring.primaryPortCount(
                processorType.usesXDBoxes || processorType.usesHeliosSwitches, redundancy)
            // Redundancy doubles the primary count, so 12 primary ports become 24.
            return base * (if (redundancy) 2.0 else 1.0)
        }

    // MARK: - Shared Cable Products

    /** Number of distribution boxes counted from the actual port assignments.
        Returns null if no wiring exists. */
    val xdBoxesFromWiring: Int?
        get() {
            if (!processorType.usesDistributionBoxes) return null
            val wiring = signalWiring ?: return null
            if (wiring.assignments.isEmpty()) return null
            // Unlike the wiring port count, this keeps assignments on base processors only, so
            // extra and redundant processors are excluded.
            val count = baseProcessorCount ?: 1
            val filtered = wiring.assignments.filter { it.portID.processorIndex < count }
            // Each distinct processor/section pair counts as one box. Sections A and B on
            // processor 0 plus A on processor 1 give 3.
            val unique = filtered.map { "${it.portID.processorIndex}-${it.portID.xdSection.rawValue}" }.toSet()
            return if (unique.isEmpty()) null else unique.size
        }

    /** Base processor count before extra processors and the processor redundancy multiplier
        applied in [processorsNeededAlone]. */
    val baseProcessorCount: Int?
        get() {
            if (isEmpty) return null
            val pixels    = totalPixels
            val portNeed  = portsNeeded ?: 0.0
            // Each limit yields its own processor count, and the largest one wins. A 4096px-wide
            // canvas with a 3840px limit needs 2.
            val fromPx    = kotlin.math.ceil(pixels.toDouble() / processorType.maxTotalPixels).toInt()
            val fromPorts = kotlin.math.ceil(portNeed / usableProcessorPorts).toInt()
            val fromW     = kotlin.math.ceil(effectiveCanvasWidth.toDouble()  / processorType.maxPixelWidth).toInt()
            val fromH     = kotlin.math.ceil(effectiveCanvasHeight.toDouble() / processorType.maxPixelHeight).toInt()
            return maxOf(fromPx, fromPorts, fromW, fromH, 1).takeIf { it > 0 }
        }

    val processorsNeededAlone: Int?
        get() = baseProcessorCount?.let { (it + extraProcessors) * if (processorRedundancy) 2 else 1 }
    val sx40NeededAlone: Int?
        get() = processorsNeededAlone

    /** Number of column zones the wall is split into across processors: the base processor
        count plus [extraProcessors], at least 1. */
    val processorColumnZones: Int
        get() = ((baseProcessorCount ?: 1) + extraProcessors).coerceAtLeast(1)

    /** Maximum panel columns per processor zone. Capped at the wall's width. */
    val maxColumnsPerProcessorZone: Int
        get() {
            // With redundancy only half of the processor's ports drive chains.
            val chains = if (redundancy) maxOf(1, processorType.portsPerUnit / 2) else processorType.portsPerUnit
            // With portsPerUnit 8 and redundancy this gives 4 chains, clamped to 3 on a
            // 3-panel-wide wall. It is never below 1, even at width 0.
            return chains.coerceIn(1, maxOf(1, widthPanels))
        }

    /**
     * Interior processor split columns, ordered left→right. There are
     * [processorColumnZones] − 1 of them; an empty list means one zone (no split).
     *
     * Manual splits from [processorSplitCols] (or [canvasSplitCol]) are used when valid;
     * otherwise the columns are spaced evenly.
     */
    fun effectiveProcessorSplits(): List<Int> {
        // Default example: z = 3 and widthPanels = 10 give splits (1·10)/3 = 3 and (2·10)/3 = 6,
        // using integer division.
        val z = processorColumnZones
        // No split for a single zone or a one-panel-wide wall.
        if (z <= 1 || widthPanels <= 1) return emptyList()
        // Manual override: a per-screen list of interior column boundaries, honoured when valid.
        val rawManual = processorSplitCols ?: canvasSplitCol?.let { listOf(it) }
        val manual = rawManual
            ?.takeIf { it.size == z - 1 && it.all { c -> c in 1 until widthPanels } }
        // Sorting returns left-to-right order whatever order the list was stored in.
        if (manual != null) return manual.sorted()
        // Defaults: evenly spaced panel-column boundaries.
        return (1 until z).map { i -> (i * widthPanels) / z }
    }

    /** True when this wall needs more than one processor. */
    val exceedsProcessorCapacity: Boolean
        get() = (baseProcessorCount ?: 1) > 1

    /** Plain-English reason this screen is split across processors, e.g.
        "85 ports > 40 port limit · 4096px wide > 3840px raster limit".
        Returns null when no split is needed. */
    val processorSplitReason: String?
        get() {
            val base = baseProcessorCount ?: return null
            if (base <= 1) return null
            val reasons = mutableListOf<String>()
            // This compares against portsPerUnit, and width and height use the pixel size rather
            // than the effective canvas. The list can therefore be empty even when base > 1, and
            // then null is returned.
            portsNeeded?.let { p ->
                if (p > processorType.portsPerUnit) {
                    reasons += "${p.toInt()} ports > ${processorType.portsPerUnit} port limit"
                }
            }
            if (kotlin.math.ceil(totalPixels.toDouble() / processorType.maxTotalPixels) > 1) {
                reasons += "total pixels exceed ${processorType.shortName} budget"
            }
            if (pixelWidth > processorType.maxPixelWidth) {
                reasons += "${pixelWidth}px wide > ${processorType.maxPixelWidth}px raster limit"
            }
            if (pixelHeight > processorType.maxPixelHeight) {
                reasons += "${pixelHeight}px tall > ${processorType.maxPixelHeight}px raster limit"
            }
            return if (reasons.isEmpty()) null else reasons.joinToString(" · ")
        }
}
