package com.lorlanix.models

import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class ScreenWall(
    val id: String = UUID.randomUUID().toString(),
    var groupId: String = UUID.randomUUID().toString(),
    var groupName: String = "Wall",
    var widthPanels: Int = 0,
    var heightRows: Int = 0,
    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,
    var customSpec: CustomProduct? = null,
    var projectorSpec: ProjectorSpec? = null,
    var product: ProductType = ProductType.GRAPHITE,
    var redundancy: Boolean = false,
    var processorRedundancy: Boolean = false,
    var brightnessPercent: Double = 100.0,
    var rigging: RiggingMethod = RiggingMethod.FRONT,
    var frequency: Frequency = Frequency.HZ_60,
    var colorIndex: Int = 0,
    var roundedCorners: Boolean = false,
    var processorType: ProcessorType = ProcessorType.HELIOS_2K,
    @Serializable(with = UuidSerializer::class)
    var processorGroupID: UUID? = null,
    @Serializable(with = UuidSerializer::class)
    var subgroupID: UUID? = null,
    @Serializable(with = UuidSerializer::class)
    var processorPoolID: UUID? = null,
    var bitDepth: BitDepth = BitDepth.BITS_8,
    var portFormula: PortFormula = PortFormula.FLOOR,
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.DATA_TRUNK,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.SPLIT_X,
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.FULL_HORIZONTAL,
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.FULL_HORIZONTAL,
    var powerWattFormula: PowerWattFormula = PowerWattFormula.LINE_SPECS,
    // Special fixtures
    var selectedSpecialFixtures: MutableList<String> = mutableListOf(),
    var cornerTiles: Set<CornerPosition> = mutableSetOf(),
    var triangleTiles: Set<TrianglePosition> = mutableSetOf(),
    var bigTriangleTiles: Set<BigTrianglePosition> = mutableSetOf(),
    // Canvas group data
    var groupPanelCol: Int = 0,
    var groupPanelRow: Int = 0,
    var groupCanvasY: Int = 0,
    var groupUnifiedMode: Boolean = false,
    var groupMirrorMode: Boolean = false,
    var groupSplitPx: Int? = null,
    var canvasSplitCol: Int? = null,
    var canvasSplitOffsetX: Int = 0,
    var canvasSplitOffsetY: Int = 0,
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.FIT,
    var canvasSplitRows: Int = 1,
    var canvasRowSpacingY: Int = 0,
    var canvasSplitCols: Int = 1,
    var canvasColSpacingX: Int = 0,
    var extraProcessors: Int = 0,
    var screenPowerStandard: PowerStandard? = null,
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,
    var signalWiring: SignalWiringData? = null,
    var powerWiring: PowerWiringData? = null,
    // Label offsets
    var pillOffsetFX: Double = 0.0,
    var pillOffsetFY: Double = 0.0,
    var logoOffsetFX: Double = 0.0,
    var logoOffsetFY: Double = 0.0,
    var smpteOffsetFX: Double = 0.0,
    var smpteOffsetFY: Double = 0.0
) {
    // Each half row counts as half a panel: heightRows 4 with both half flags set gives 3.0.
    // Nothing clamps the result, so heightRows 0 with a half flag gives a negative value.
    val heightPanels: Double
        get() = heightRows.toDouble() - (if (firstRowHalf) 0.5 else 0.0) - (if (lastRowHalf) 0.5 else 0.0)

    // Half-row flags count only when the wall has at least one row, so a wall with no rows never
    // reports a half row.
    val hasFirstHalfRow: Boolean get() = firstRowHalf && heightRows > 0
    val hasLastHalfRow: Boolean get() = lastRowHalf && heightRows > 0

    // ── Per-column half-panel companions ──────────────────────────────────────
    // Corner/triangle tiles add a companion row at the top and/or bottom,
    // but only for the columns next to the active corners:
    //   TL/BL → cols 0-1   TR/BR → cols W-2 and up

    /** True if this column should get a top half-panel companion. */
    fun hasTopCompanion(col: Int): Boolean {
        if (isEmpty()) return false
        // GRAPHITE_HALF walls never get companions.
        if (product == ProductType.GRAPHITE_HALF) return false
        // A wall that already starts with a half row gets no extra top companion. The bottom check
        // below works the same way.
        if (hasFirstHalfRow) return false
        // With widthPanels 10, lastCol is 9, so right-side corners match columns 8 and 9 and
        // left-side corners match columns 0 and 1. At width 2 or less, both ranges cover every
        // column.
        val lastCol = widthPanels - 1
        return ((CornerPosition.TL in activeCornerTiles || TrianglePosition.TL in activeTriangleTiles) && col <= 1) ||
               ((CornerPosition.TR in activeCornerTiles || TrianglePosition.TR in activeTriangleTiles) && col >= lastCol - 1)
    }

    /** True if this column should get a bottom half-panel companion. */
    fun hasBottomCompanion(col: Int): Boolean {
        if (isEmpty()) return false
        if (product == ProductType.GRAPHITE_HALF) return false
        if (hasLastHalfRow) return false
        val lastCol = widthPanels - 1
        return ((CornerPosition.BL in activeCornerTiles || TrianglePosition.BL in activeTriangleTiles) && col <= 1) ||
               ((CornerPosition.BR in activeCornerTiles || TrianglePosition.BR in activeTriangleTiles) && col >= lastCol - 1)
    }

    /** Total visual row count for a given column (always >= heightRows). */
    fun visualRowCount(col: Int): Int =
        heightRows + (if (hasTopCompanion(col)) 1 else 0) + (if (hasBottomCompanion(col)) 1 else 0)

    /** True if this visual row is a top or bottom half-panel companion (not a real panel). */
    fun isCompanionRow(visualRow: Int, col: Int): Boolean {
        // The companion checks run once here. The total then equals visualRowCount(col).
        val hasTop = hasTopCompanion(col)
        val hasBot = hasBottomCompanion(col)
        val total = heightRows + (if (hasTop) 1 else 0) + (if (hasBot) 1 else 0)
        if (hasTop && visualRow == 1) return true
        if (hasBot && visualRow == total - 2) return true
        return false
    }

    /** Converts a visual row to a logical panel row, or null for companion rows. */
    fun logicalRow(visualRow: Int, col: Int): Int? {
        // A companion row has no logical panel row, so this returns null.
        if (isCompanionRow(visualRow, col)) return null
        // Each companion row before visualRow shifts the logical index down by one. With a top
        // companion at visual row 1, visual row 3 maps to logical row 2.
        var offset = 0
        for (vr in 0 until visualRow) {
            if (isCompanionRow(vr, col)) offset++
        }
        return visualRow - offset
    }

}
