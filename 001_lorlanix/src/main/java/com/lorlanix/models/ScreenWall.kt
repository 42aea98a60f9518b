package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Persisted screen record. Every property has a default, so decoding data that lacks a field keeps
 * that default instead of failing. Property names act as the serialized keys, so renaming one
 * stops older stored data from mapping onto it. The id default is a fresh random UUID, so a record
 * decoded without an id gets a different identity on each decode. java.util.UUID needs
 * UuidSerializer because it is not serializable on its own. This is a plain class, not a data
 * class, so equality is by reference. A canvas split of 1 row by 1 column means one undivided
 * canvas.
 */
@Serializable
class ScreenWall(
    @Serializable(with = UuidSerializer::class) var id: UUID = UUID.randomUUID(),
    var name: String = "",
    var groupName: String = "",
    var widthPanels: Int = 0,
    var heightRows: Int = 0,
    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,
    var product: ProductType = ProductType.GRAPHITE,
    var processorType: ProcessorType = ProcessorType.BROMPTON_SX40,
    var processorGroupID: UUID? = null,
    var subgroupID: UUID? = null,
    var processorPoolID: UUID? = null,
    var frequency: Frequency = Frequency.HZ60,
    var bitDepth: BitDepth = BitDepth.BIT10,
    var portFormula: PortFormula = PortFormula.SIMPLEST,
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.TWO_POINT_FIVE_GBE,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.SEAMLESS_SWITCH,
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.BR_COL_MAJOR,
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.TR_COL_MAJOR,
    var powerWattFormula: PowerWattFormula = PowerWattFormula.FULL_WHITE,
    var roundedCorners: Boolean = false,
    var selectedSpecialFixtures: List<String> = listOf(),

    @Serializable var cornerTiles: Set<CornerPosition> = setOf(),
    @Serializable var triangleTiles: Set<TrianglePosition> = setOf(),
    @Serializable var bigTriangleTiles: Set<BigTrianglePosition> = setOf(),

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
    var groupCanvasY: Int = 0, // Y offset on the group canvas
    // ── Group canvas split ──
    var canvasSplitCol: Int? = null,
    var canvasSplitOffsetX: Int = 0,
    var canvasSplitOffsetY: Int = 0,
    // ── Manual canvas-crop split ──
    var groupSplitPx: Int? = null,

    // ── Canvas Remap ──
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.PHYSICAL_LAYOUT,
    // 2D grid split of the logical canvas (rows × cols).
    var canvasSplitRows: Int = 1,
    var canvasRowSpacingY: Int = 0,
    var canvasSplitCols: Int = 1,
    var canvasColSpacingX: Int = 0,
    // ── Extra Processors ──
    // Number of additional processors of this screen's type.
    var extraProcessors: Int = 0,
    var screenPowerStandard: com.lorlanix.models.PowerStandard? = null,
    // ── Manual canvas ──
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,

    // ── Wiring Persistence ──
    var signalWiring: SignalWiringData? = null,
    var powerWiring: PowerWiringData? = null,
    // Pill, logo and SMPTE overlay offsets.
    var pillOffsetFX: Double = 0.0,
    var pillOffsetFY: Double = 0.0,
    var logoOffsetFX: Double = 0.0,
    var logoOffsetFY: Double = 0.0,
    var smpteOffsetFX: Double = 0.0,
    var smpteOffsetFY: Double = 0.0,
)
