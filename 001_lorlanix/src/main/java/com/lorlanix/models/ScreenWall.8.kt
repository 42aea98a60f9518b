package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Serializable settings for one LED wall, holding its panel grid, processor, wiring, canvas
 * mapping and correction offsets. Every property has a default, so a decoder can build a wall from
 * a record that lacks some fields, and the missing ones take the values shown here. A missing id
 * is the exception to a fixed default: each construction or decode without one draws a fresh
 * random UUID, so the same record decoded twice yields two different ids. Nullable properties use
 * null to mean "not set" and fall back to some other value. The split counts default to 1, meaning
 * no split, not 0. This is a plain class, not a data class, so equality is by identity and there
 * is no copy().
 */
@Serializable
class ScreenWall(
    var id: UUID = UUID.randomUUID(),
    var name: String = "",
    var groupName: String = "",                  // Optional group/submap label

    // MARK: LED Panel parameters
    var widthPanels: Int = 0,
    var heightRows: Int = 0,
    var firstRowHalf: Boolean = false,           // Top row is ½ panel tall
    var lastRowHalf: Boolean = false,            // Bottom row is ½ panel tall
    var product: ProductType = ProductType.GRAPHITE,

    // MARK: Processor parameters
    var processorType: ProcessorType = ProcessorType.BROMPTON_SX40,
    var processorGroupID: UUID? = null,       // Canvas group this wall feeds into (null if none)
    var subgroupID: UUID? = null,             // Subgroup within the group
    var processorPoolID: UUID? = null,        // Links to a ProcessorPool
    var frequency: Frequency = Frequency.HZ60,
    var bitDepth: BitDepth = BitDepth.BIT10,
    var portFormula: PortFormula = PortFormula.SIMPLEST,
    // Helios-specific fields
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.TWO_POINT_FIVE_GBE,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.SEAMLESS_SWITCH,
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.BR_COL_MAJOR,
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.TR_COL_MAJOR,
    var powerWattFormula: PowerWattFormula = PowerWattFormula.FULL_WHITE,

    // MARK: Features
    var roundedCorners: Boolean = false,
    var selectedSpecialFixtures: List<String> = emptyList(),
    var cornerTiles: Set<CornerPosition> = emptySet(),
    var triangleTiles: Set<TrianglePosition> = emptySet(),
    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),
    var customSpec: CustomProduct? = null,
    var projectorSpec: ProjectorSpec? = null,

    // MARK: Redundancy
    var redundancy: Boolean = true,

    // MARK: Processor redundancy
    var processorRedundancy: Boolean = false,

    // MARK: Brightness caps
    var brightnessPercent: Double = 100.0,     // 0–100 %

    // MARK: Mechanical
    var rigging: RiggingMethod = RiggingMethod.HANGING,

    // MARK: Appearance
    var colorIndex: Int = 0,

    // MARK: Group mirror/unified mode
    var groupMirrorMode: Boolean = false,
    var groupUnifiedMode: Boolean = false,

    // MARK: Group canvas translation
    var groupPanelCol: Int = 0,                  // Column offset within the group's mapping
    var groupPanelRow: Int = 0,                  // Row offset within the group's mapping
    var groupCanvasY: Int = 0,                   // Y pixel offset in the group canvas

    // MARK: Group canvas split
    // canvasSplitCol: panel column at which to cut.
    // canvasSplitOffsetX: horizontal pixel offset of the split.
    // canvasSplitOffsetY: vertical pixel offset of the split.
    // groupSplitPx: legacy column-index split.
    var canvasSplitCol: Int? = null,
    var canvasSplitOffsetX: Int = 0,
    var canvasSplitOffsetY: Int = 0,
    var groupSplitPx: Int? = null,

    // MARK: Group canvas content / zones
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.PHYSICAL_LAYOUT,

    /** How many horizontal segments ("row shifts") the wall is split into. 1 = no split. */
    var canvasSplitRows: Int = 1,
    /** Pixel gap inserted between row-shift segments vertically. */
    var canvasRowSpacingY: Int = 0,
    /** How many vertical segments ("col shifts") the wall is split into. 1 = no split. */
    var canvasSplitCols: Int = 1,
    /** Pixel gap inserted between col-shift segments horizontally. */
    var canvasColSpacingX: Int = 0,

    // MARK: Extra processors
    var extraProcessors: Int = 0,

    // MARK: Per-wall power standard override (null = not set)
    var screenPowerStandard: PowerStandard? = null,

    // MARK: Manual canvas pixel size -- optional override of the canvas frame
    // this wall maps onto (null = not set).
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    // Offset of the manual canvas rectangle within the project canvas.
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,

    // MARK: Schematic wiring overrides
    var signalWiring: SignalWiringData? = null,
    var powerWiring: PowerWiringData? = null,

    // MARK: Per-wall correction tool offsets
    var pillOffsetFX: Double = 0.0,
    var pillOffsetFY: Double = 0.0,
    var logoOffsetFX: Double = 0.0,
    var logoOffsetFY: Double = 0.0,
    var smpteOffsetFX: Double = 0.0,
    var smpteOffsetFY: Double = 0.0
)
