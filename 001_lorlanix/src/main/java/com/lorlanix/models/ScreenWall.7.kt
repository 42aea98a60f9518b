package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a decoded payload that lacks a field takes that default instead
 * of failing. Because id defaults to a random UUID, decoding data without an id gives a new id on
 * every decode. java.util.UUID has no built-in kotlinx serializer, so each UUID field names
 * UuidSerializer. Equality and hashCode cover all these mutable vars, so changing a wall while it
 * sits in a hash-based set or map key breaks lookups.
 */
@Serializable
data class ScreenWall(
    @Serializable(with = UuidSerializer::class)
    var id: java.util.UUID = java.util.UUID.randomUUID(),
    var name: String = "",
    var groupName: String = "",
    var widthPanels: Int = 0,
    var heightRows: Int = 0,
    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,
    var product: ProductType = ProductType.GRAPHITE,
    var processorType: ProcessorType = ProcessorType.BROMPTON_SX40,
    @Serializable(with = UuidSerializer::class)
    var processorGroupID: java.util.UUID? = null,
    @Serializable(with = UuidSerializer::class)
    var subgroupID: java.util.UUID? = null,
    @Serializable(with = UuidSerializer::class)
    var processorPoolID: java.util.UUID? = null,
    var frequency: Frequency = Frequency.HZ60,
    var bitDepth: BitDepth = BitDepth.BIT10,
    var portFormula: PortFormula = PortFormula.SIMPLEST,
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.TWO_POINT_FIVE_GBE,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.SEAMLESS_SWITCH,
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.BR_COL_MAJOR,
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.TR_COL_MAJOR,
    var powerWattFormula: PowerWattFormula = PowerWattFormula.FULL_WHITE,
    var roundedCorners: Boolean = false,
    var selectedSpecialFixtures: List<String> = emptyList(),
    var cornerTiles: Set<CornerPosition> = emptySet(),
    var triangleTiles: Set<TrianglePosition> = emptySet(),
    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),
    var customSpec: CustomProduct? = null,
    var projectorSpec: ProjectorSpec? = null,
    var redundancy: Boolean = true,
    var processorRedundancy: Boolean = false,
    var brightnessPercent: Double = 100.0,
    var rigging: RiggingMethod = RiggingMethod.HANGING,
    var colorIndex: Int = 0,
    var groupMirrorMode: Boolean = false,
    var groupUnifiedMode: Boolean = false,
    var groupPanelCol: Int = 0,
    var groupPanelRow: Int = 0,
    var groupCanvasY: Int = 0,
    var canvasSplitCol: Int? = null,
    var canvasSplitOffsetX: Int = 0,
    var canvasSplitOffsetY: Int = 0,
    var groupSplitPx: Int? = null,
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.PHYSICAL_LAYOUT,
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

    var pillOffsetFX: Double = 0.0,
    var pillOffsetFY: Double = 0.0,
    var logoOffsetFX: Double = 0.0,
    var logoOffsetFY: Double = 0.0,
    var smpteOffsetFX: Double = 0.0,
    var smpteOffsetFY: Double = 0.0
) {

}
