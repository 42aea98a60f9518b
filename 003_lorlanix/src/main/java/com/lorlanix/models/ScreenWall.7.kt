package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each default is evaluated per construction, so every new wall gets a fresh random id and its own
 * wiring objects, and any field missing from serialized input takes its default. copy() keeps the
 * id unless a new one is passed, so a duplicate made that way shares its source's id. Equality and
 * hashCode cover every constructor property, id included, and change when a var changes, so a wall
 * used as a set member or map key must not be mutated while stored.
 */
@Serializable
data class ScreenWall(
    var id: UUID = UUID.randomUUID(),
    var name: String = "Screen Wall 1",
    var groupName: String = "",

    // Layout
    var widthPanels: Int = 4,
    var heightRows: Int = 2,
    var firstRowHalf: Boolean = false,   // first row is half-height
    var lastRowHalf: Boolean = false,    // last row is half-height

    // Screen product & infrastructure
    var product: ProductType = ProductType.V2_6,
    var processorType: ProcessorType = ProcessorType.NOVA_CORE,
    var processorGroupID: UUID? = null,
    var subgroupID: UUID? = null,
    var subgroupName: String = "",
    var processorPoolID: UUID? = null,
    var frequency: Frequency = Frequency.HD_60HZ,
    var bitDepth: BitDepth = BitDepth.BIT_14,
    var portFormula: PortFormula = PortFormula.PIXEL_COUNT,

    // Helios configuration
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.AUTO,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.PRIMARY_BACKUP_LOOPS_OUT,

    // MX processor configuration
    var mxReceivingCard: MXReceivingCard = MXReceivingCard.MX_SRC4,
    var mxPortMode: MXPortMode = MXPortMode.COMBINED,
    var mxConnection: MXSignalConnection = MXSignalConnection.DATA_CABLE,
    var mxCvtBox: MXCvtBox = MXCvtBox.NONE,
    var mxFiber: MXFiberType = MXFiberType.SM_9_125_POLY_LC,
    var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.NONE,
    var mxCustomBackups: List<MXBackupPair> = emptyList(),

    // Signal cable routing
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.SINGLE_REDUNDANT_LINE,

    // Power cable wizard
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.SINGLE_REDUNDANT_LINE,
    var powerWattFormula: PowerWattFormula = PowerWattFormula.FULL_MAX_SPEC,
    var powerPortFormula: PortFormula = PortFormula.FULL_MAX_SPEC,
    var powerYCableEnabled: Boolean = true,
    var roundedCorners: Boolean = false,
    var selectedSpecialFixtures: List<String> = emptyList(),

    // Special fixture tile positions
    var cornerTiles: Set<CornerPosition> = emptySet(),
    var triangleTiles: Set<TrianglePosition> = emptySet(),
    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),

    // Product catalogue spec
    var customSpec: CustomProduct? = null,
    var catalogProductId: String? = null,
    var catalogSpecOverride: CustomProduct? = null,

    // Projector spec
    var projectorSpec: ProjectorSpec? = null,

    // Redundancy & operational settings
    var redundancy: Boolean = false,
    var cdRedundancy: Boolean = false,
    var processorRedundancy: Boolean = false,
    var brightnessPercent: Double = 100.0,
    var rigging: RiggingMethod = RiggingMethod.FLOWN,

    // Visual
    var colorIndex: Int = 0,

    // Canvas / group layout
    var groupMirrorMode: Boolean = false,
    var groupUnifiedMode: Boolean = false,
    var groupPanelCol: Int = 0,
    var groupPanelRow: Int = 0,
    var producerPanelCol: Int = 0,
    var producerPanelRow: Int = 0,
    var producerPositionInitialized: Boolean = false,
    var previzOrientation: PrevizOrientation = PrevizOrientation.NONE,
    var groupCanvasY: Int = 0,
    var canvasSplitCol: Int? = null,
    var processorSplitCols: List<Int>? = null,
    var canvasSplitOffsetX: Int = 0,
    var canvasSplitOffsetY: Int = 0,
    var groupSplitPx: Int? = null,
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.STRETCH_TO_FIT,
    var canvasSplitRows: Int = 1,
    var canvasRowSpacingY: Int = 0,
    var canvasSplitCols: Int = 1,
    var canvasColSpacingX: Int = 0,
    var extraProcessors: Int = 0,

    // Power standard of this screen; may be null
    var screenPowerStandard: PowerStandard? = null,

    // Manual canvas override
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    // Offset of the wall within the remap canvas
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,

    // Cable wiring layout (signal and power)
    var signalWiring: SignalWiringData? = SignalWiringData(),
    var powerWiring: PowerWiringData? = PowerWiringData(),

    // Producer pill offset within the cell, as fractions of the cell
    var pillOffsetFX: Double = 0.0,
    var pillOffsetFY: Double = 0.0,

    // Logo / brand glyph offset, in the same fractional coordinates
    var logoOffsetFX: Double = 0.0,
    var logoOffsetFY: Double = 0.0,

    // SMPTE band offset within the cell, in the same fractional coordinates
    var smpteOffsetFX: Double = 0.0,
    var smpteOffsetFY: Double = 0.0,

    // Producer overlay scale factors for the pill, logo and SMPTE band
    var pillScale: Double = 1.0,
    var logoScale: Double = 1.0,
    var smpteScale: Double = 1.0,
) {
    // Computed on each read and not serialized. Half-height first or last rows still count as
    // whole rows, so the default 4 x 2 wall gives 8 even with both halves set. Nothing is clamped:
    // a zero dimension gives 0.
    val totalPanels: Int get() = widthPanels * heightRows
    // Read-only view of roundedCorners with no backing field, so it is never serialized
    // separately.
    val isRoundedScreen: Boolean get() = roundedCorners
}
