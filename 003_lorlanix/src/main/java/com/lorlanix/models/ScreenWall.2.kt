package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * java.util.UUID fields need UuidSerializer, since the serialization library has no built-in UUID
 * serializer. Data without an id gets a fresh random one when decoded, because the default
 * applies.
 */
@Serializable
data class ScreenWall(
    // Stable identifier
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),

    var name: String = "",
    var groupName: String = "",

    // Grid dimensions (panels across, rows)
    var widthPanels: Int = 0,
    var heightRows: Int = 0,

    // First/last row can be half-height. Both default to false.
    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,

    // Product and processor selection
    var product: ProductType = ProductType.GRAPHITE,
    var processorType: ProcessorType = ProcessorType.BROMPTON_SX40,

    /** Reference to a processor group. Null when the wall has none. */
    @Serializable(with = UuidSerializer::class)
    var processorGroupID: UUID? = null,

    /** Subgroup membership inside the linked [processorGroupID]. Null means
     *  the wall is not yet assigned to a subgroup. */
    @Serializable(with = UuidSerializer::class)
    var subgroupID: UUID? = null,

    /** Subgroup label cached for display. */
    var subgroupName: String = "",

    /** Optional pointer to a processor pool this wall contributes to. Null
     *  for walls without a pool assignment. */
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

    // ── Wiring configuration ──
    // Default signal routing for fresh walls starts at the bottom-left
    // corner, column-major.
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.BL_COL_MAJOR,
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.TL_COL_MAJOR,
    var powerWattFormula: PowerWattFormula = PowerWattFormula.FULL_WHITE,
    var powerPortFormula: PortFormula = PortFormula.SIMPLEST,
    var powerYCableEnabled: Boolean = false,

    var roundedCorners: Boolean = false,

    // IDs of the special processor fixtures the wall has.
    var selectedSpecialFixtures: List<String> = emptyList(),

    // Irregular tile geometry: corner tiles.
    var cornerTiles: Set<CornerPosition> = emptySet(),

    // Triangle tiles.
    var triangleTiles: Set<TrianglePosition> = emptySet(),

    // Big triangle tiles.
    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),

    // Custom product spec
    var customSpec: CustomProduct? = null,

    /** Id of the catalog product this wall's spec comes from, if any. */
    var catalogProductId: String? = null,

    var customProduct: CustomProduct? = null,

    var projectorSpec: ProjectorSpec? = null,

    /** Whether this wall is shown in previz. */
    var previzEnabled: Boolean = true,

    // Per-wall fixture (frame) visibility in the previz view.
    var fixturesVisible: Boolean = true,
    var mirrored: Boolean = false,
    var scale: Double = 100.0,
    var riggingMethod: RiggingMethod = RiggingMethod.HANGING,
    var rotation: Int = 0,
    var topRowLocked: Boolean = false,
    var bottomRowLocked: Boolean = false,
    var offsetX: Int = 0,
    var offsetY: Int = 0,
    var marginLeft: Int = 0,
    var marginTop: Int = 0,

    var hidden: Boolean = false,
    var previzOrientation: PrevizOrientation = PrevizOrientation.UPRIGHT,

    // ── Sort order ──
    var sortOrder: Int = 0,

    /** Maximum wattage for this wall. Null = no wattage cap. */
    var maxPower: Int? = null,

    /** Optional extras attached to this wall. Null means none. */
    var extras: List<ScreenWallExtras>? = null,

    /** Gap (in cells) between adjacent grids. */
    var gapX: Int = 0,
    var gapY: Int = 0,

    /** Maximum panel count for this wall. Null = no cap. */
    var maxCount: Int? = null,

    // ── Per-instance canvas remap state ──

    /** Source-content mode for this instance. */
    var contentMode: CanvasRemapContentMode = CanvasRemapContentMode.PHYSICAL_LAYOUT,

    // ── Section configuration ──

    /** Columns in the parametric fill grid. */
    var columns: Int = 1,
    var columnStart: Int = 0,
    /** Rows in the parametric fill grid. */
    var rows: Int = 1,
    var rowStart: Int = 0,
    /** Starting screen number for the section. */
    var startIndex: Int = 0,
    /** Power classification stored on the wall. */
    var powerStandard: PowerStandard? = null,
    /** Per-circuit ampere limit stored on the wall. */
    var circuitLimit: Int? = null,
    /** Spare circuit count. */
    var spareCount: Int? = null,
    var cableLength: Int = 0,
    var cableCount: Int = 0,

    // ── Wiring drawings ──────────────────────────────────────────────
    // User-saved custom signal and power wiring.
    var signalWiring: SignalWiringData? = null,
    var powerWiring: PowerWiringData? = null,

    var previzPositionX: Double = 0.0,
    var previzPositionY: Double = 0.0,
    var previzPositionZ: Double = 0.0,
    var previzRotationX: Double = 0.0,
    var previzRotationY: Double = 0.0,
    var previzRotationZ: Double = 0.0,
    var previzScaleX: Double = 1.0,
    var previzScaleY: Double = 1.0,
    var previzScaleZ: Double = 1.0
) {
    // Half-height first or last rows still count as whole rows here. The default 0 by 0 wall gives
    // 0.
    val panelCount: Int get() = widthPanels * heightRows

    val aspectRatio: Double
        get() {
            val h = product.panelHeightPx
            // A non-positive pixel height yields 0.0 instead of dividing by zero. For example, 192
            // px wide by 96 px high gives 2.0.
            return if (h > 0) product.panelWidthPx.toDouble() / h else 0.0
        }

    // No backing field, so this is never serialized; it is derived from widthPanels and heightRows
    // on every read.
    var gridSizeOption: GridSizeOption
        get() {
            for (opt in GridSizeOption.entries) {
                // The first entry in declaration order whose width and height both match wins, so
                // presets sharing a size resolve to the earlier one.
                if (opt.width == widthPanels && opt.height == heightRows) return opt
            }
            // Any size matching no preset reads back as CUSTOM.
            return GridSizeOption.CUSTOM
        }
        set(option) {
            // Setting CUSTOM leaves the current dimensions untouched, so a hand-entered size
            // survives. If those dimensions equal a preset, the getter still returns that preset.
            if (option != GridSizeOption.CUSTOM) {
                widthPanels = option.width
                heightRows = option.height
            }
        }

    /** Fixture aspect ratio from the panel size in millimetres. */
    val fixtureAspectRatio: Double
        get() {
            val pw = product.panelWidthMm
            val ph = product.panelHeightMm
            // A non-positive millimetre height falls back to 1.0, unlike aspectRatio's 0.0. Both
            // sides are converted first so the ratio is never truncated; 500 mm by 1000 mm gives
            // 0.5.
            return if (ph > 0) pw.toDouble() / ph.toDouble() else 1.0
        }
}
