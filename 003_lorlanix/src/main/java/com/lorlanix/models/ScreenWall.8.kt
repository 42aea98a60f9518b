package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Fields missing from serialized data take the defaults given here, so a wall decoded without an
 * id gets a fresh random UUID on every decode. Every property is a var and part of the generated
 * equals and hashCode, id included. Changing any field while the instance is in a hash-based set
 * or used as a map key leaves it unfindable there. Two walls with identical settings but different
 * ids never compare equal. copy() keeps the same id unless a new one is passed, so copies must be
 * given their own id when both are kept side by side. The list and set fields default to empty
 * rather than null. The optional specs, wiring data, split settings and manual canvas sizes
 * default to null, meaning that feature is unused.
 */
@Serializable
data class ScreenWall(
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),
    var name: String = "",
    var groupName: String = "",
    var widthPanels: Int = 0,
    var heightRows: Int = 0,
    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,
    var product: ProductType = ProductType.GRAPHITE,
    var processorType: ProcessorType = ProcessorType.BROMPTON_SX40,
    @Serializable(with = UuidSerializer::class)
    var processorGroupID: UUID? = null,
    @Serializable(with = UuidSerializer::class)
    var subgroupID: UUID? = null,
    var subgroupName: String = "",
    @Serializable(with = UuidSerializer::class)
    var processorPoolID: UUID? = null,
    var frequency: Frequency = Frequency.HZ60,
    var bitDepth: BitDepth = BitDepth.BIT10,
    var portFormula: PortFormula = PortFormula.SIMPLEST,
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.TWO_POINT_FIVE_GBE,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.SEAMLESS_SWITCH,
    var mxReceivingCard: MXReceivingCard = MXReceivingCard.STANDARD,
    var mxPortMode: MXPortMode = MXPortMode.TWENTY_PORT,
    var mxConnection: MXSignalConnection = MXSignalConnection.DIRECT,
    var mxCvtBox: MXCvtBox = MXCvtBox.CVT10,
    var mxFiber: MXFiberType = MXFiberType.SINGLE_MODE,
    var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.NONE,
    var mxCustomBackups: List<MXBackupPair> = emptyList(),
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.BL_COL_MAJOR,
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.TL_COL_MAJOR,
    var powerWattFormula: PowerWattFormula = PowerWattFormula.FULL_WHITE,
    var powerPortFormula: PortFormula = PortFormula.SIMPLEST,
    var powerYCableEnabled: Boolean = false,
    var roundedCorners: Boolean = false,
    var selectedSpecialFixtures: List<String> = emptyList(),
    var cornerTiles: Set<CornerPosition> = emptySet(),
    var triangleTiles: Set<TrianglePosition> = emptySet(),
    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),
    var customSpec: CustomProduct? = null,
    /** ID of a product picked from the global catalog instead of an
     *  in-project custom panel; null for non-catalog screens. */
    private var catalogProductId: String? = null,
    /** Catalog-only: spec edits (e.g. panel weight) applied to the
     *  catalog panel without modifying the global catalog definition.
     *  Null for non-catalog screens. */
    var catalogSpecOverride: CustomProduct? = null,
    /** Projector catalog product, or null. */
    var projectorSpec: ProjectorSpec? = null,
    var redundancy: Boolean = true,
    /** R (only meaningful under redundancy) has no own CD media input; it is fed by a Y/Tee from L. */
    var cdRedundancy: Boolean = true,
    /** External data-distribution redundancy (e.g. Brompton pair) feeding L and R. */
    var processorRedundancy: Boolean = false,
    var brightnessPercent: Double = 100.0,
    var rigging: RiggingMethod = RiggingMethod.HANGING,
    var colorIndex: Int = 0,
    var groupMirrorMode: Boolean = false,
    /** When true, this screen is merged into a unified group display.
     *  Each child carries a [groupPanelCol]/[groupPanelRow] offset on the
     *  group's panel grid, and [groupCanvasY] gives its row placement. */
    var groupUnifiedMode: Boolean = false,
    var groupPanelCol: Int = 0,
    var groupPanelRow: Int = 0,
    var producerPanelCol: Int = 0,
    var producerPanelRow: Int = 0,
    var producerPositionInitialized: Boolean = false,
    var previzOrientation: PrevizOrientation = PrevizOrientation.UPRIGHT,
    /** In unified group mode, this component's row offset in the global
     *  panel-row space. Ignored when [groupUnifiedMode] is false. */
    var groupCanvasY: Int = 0,
    /** Sub-processor mapping for canvas-split screens: panelCol (0-indexed)
     *  at which this screen's contribution starts. Null when the screen is
     *  not canvas-split. */
    var canvasSplitCol: Int? = null,
    /** Per-screen processor-split columns, e.g. `[3, 6]` gives 3
     *  sub-processors: sp0 cols0..2, sp1 cols3..5, sp2 cols6..end.
     *  Null when unused. */
    var processorSplitCols: List<Int>? = null,
    /** Offset of this screen on the shared canvas when it is moved to an
     *  independent sub-processor. (0,0) = stacked at the split grid cell. */
    var canvasSplitOffsetX: Int = 0,
    var canvasSplitOffsetY: Int = 0,
    /** Legacy sub-processor cut. Null = not a sub-processor-cut screen. */
    var groupSplitPx: Int? = null,
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.PHYSICAL_LAYOUT,
    /** Per-screen split into [canvasSplitRows] × [canvasSplitCols]
     *  sub-processor blocks, with [canvasRowSpacingY] / [canvasColSpacingX]
     *  blank gaps between them. 1x1 / 0 gaps = no effect. */
    var canvasSplitRows: Int = 1,
    var canvasRowSpacingY: Int = 0,
    var canvasSplitCols: Int = 1,
    var canvasColSpacingX: Int = 0,
    var extraProcessors: Int = 0,
    var screenPowerStandard: PowerStandard? = null,
    /** Manual canvas size + offset override. Null size = the canvas
     *  size is derived automatically. Position is offset from the
     *  canvas top-left. */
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
    var smpteOffsetFY: Double = 0.0,
    var pillScale: Double = 1.0,
    var logoScale: Double = 1.0,
    var smpteScale: Double = 1.0
)
