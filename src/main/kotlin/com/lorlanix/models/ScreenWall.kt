package com.lorlanix.models

import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlinx.serialization.Serializable

// ============================================================================
// MARK: - ScreenWall
// ============================================================================

// MARK: - Main Screen Wall Model
/**
 * Serializable settings for one LED wall, holding its panel grid, processor, wiring, canvas
 * mapping and correction offsets. Every property has a default, so a decoder can build a wall from
 * a record that lacks some fields, and the missing ones take the values shown here. A missing id
 * is the exception to a fixed default: each construction or decode without one draws a fresh
 * random UUID, so the same record decoded twice yields two different ids. Nullable properties use
 * null to mean "not set" and fall back to some other value. The split counts default to 1, meaning
 * no split, not 0.
 *
 * Persisted screen record. Every property has a default, so decoding data that lacks a field keeps
 * that default instead of failing. Property names act as the serialized keys, so renaming one
 * stops older stored data from mapping onto it. The id default is a fresh random UUID, so a record
 * decoded without an id gets a different identity on each decode. java.util.UUID needs
 * UuidSerializer because it is not serializable on its own. A canvas split of 1 row by 1 column
 * means one undivided canvas.
 *
 * Fields missing from serialized data take the defaults given here, so a wall decoded without an
 * id gets a fresh random UUID on every decode. Every property is a var and part of the generated
 * equals and hashCode, id included. Changing any field while the instance is in a hash-based set
 * or used as a map key leaves it unfindable there. Two walls with identical settings but different
 * ids never compare equal. copy() keeps the same id unless a new one is passed, so copies must be
 * given their own id when both are kept side by side. The list and set fields default to empty
 * rather than null. The optional specs, wiring data, split settings and manual canvas sizes
 * default to null, meaning that feature is unused.
 *
 * Every property has a default, so a decoded payload that lacks a field takes that default instead
 * of failing. Because id defaults to a random UUID, decoding data without an id gives a new id on
 * every decode. java.util.UUID has no built-in kotlinx serializer, so each UUID field names
 * UuidSerializer. Equality and hashCode cover all these mutable vars, so changing a wall while it
 * sits in a hash-based set or map key breaks lookups.
 *
 * java.util.UUID fields need UuidSerializer, since the serialization library has no built-in UUID
 * serializer. Data without an id gets a fresh random one when decoded, because the default
 * applies.
 *
 * Property names are the serialized keys, so renaming one orphans saved values. Defaults fill in
 * any field missing from older data.
 *
 * Every constructor parameter has a default, so a field absent from serialized data takes that
 * default when decoding.
 *
 * Every property has a default, so kotlinx.serialization treats each one as optional. A stored
 * wall missing any field still decodes: nullable settings come back null, collections come back
 * empty, brightnessPercent is 100.0, each scale is 1.0 and each offset is 0.0. A wall built with
 * no arguments has widthPanels and heightRows of 0, so it has no panels. The serialized keys are
 * the property names, so renaming a property stops older data from filling it. Because this is a
 * data class, equals and copy cover every property, including the lists and sets.
 */
@Serializable
data class ScreenWall(
    // The serializer for these properties is generated from the @Serializable annotation.
    // Stable identifier
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),
    var name: String = "",
    var groupName: String = "",                  // Optional group/submap label

    // MARK: LED Panel parameters
    // ── Layout ────────────────────────────────────────────────────────────
    // Layout
    // Grid dimensions (panels across, rows)
    // Width in panel columns and height in rows; the first and/or last row
    // can be a half-height row.
    var widthPanels: Int = 0,
    var heightRows: Int = 0,
    // First/last row can be half-height. Both default to false.
    var firstRowHalf: Boolean = false,           // Top row is ½ panel tall
    var lastRowHalf: Boolean = false,            // Bottom row is ½ panel tall
    // Product and processor selection
    // Screen product & infrastructure
    /** Active product type for this wall (PROJECTOR means the wall is a blend/mapping wall). */
    var product: ProductType = ProductType.GRAPHITE,

    // MARK: Processor parameters
    var processorType: ProcessorType = ProcessorType.BROMPTON_SX40,
    /** Reference to a processor group. Null when the wall has none. */
    @Serializable(with = UuidSerializer::class)
    var processorGroupID: UUID? = null,       // Canvas group this wall feeds into (null if none)
    /** Subgroup membership inside the linked [processorGroupID]. Null means
     *  the wall is not yet assigned to a subgroup. */
    @Serializable(with = UuidSerializer::class)
    var subgroupID: UUID? = null,             // Subgroup within the group
    /** Subgroup label cached for display. */
    var subgroupName: String = "",
    /** Optional pointer to a processor pool this wall contributes to. Null
     *  for walls without a pool assignment. */
    @Serializable(with = UuidSerializer::class)
    var processorPoolID: UUID? = null,        // Links to a ProcessorPool
    var frequency: Frequency = Frequency.HZ60,
    var bitDepth: BitDepth = BitDepth.BIT10,
    var portFormula: PortFormula = PortFormula.SIMPLEST,
    // ── Helios-specific ───────────────────────────────────────────────────────
    // Helios configuration
    // Helios-specific fields
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.TWO_POINT_FIVE_GBE,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.SEAMLESS_SWITCH,

    // ── MX-specific ───────────────────────────────────────────────────────────
    // MX processor configuration
    // NovaStar MX signal path
    var mxReceivingCard: MXReceivingCard = MXReceivingCard.STANDARD,
    var mxPortMode: MXPortMode = MXPortMode.TWENTY_PORT,
    var mxConnection: MXSignalConnection = MXSignalConnection.DIRECT,
    var mxCvtBox: MXCvtBox = MXCvtBox.CVT10,
    var mxFiber: MXFiberType = MXFiberType.SINGLE_MODE,
    // Redundancy mode used by COEX processors and the CVT section placement.
    var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.NONE,
    // User-picked backup→primary pairs (Custom mode).
    var mxCustomBackups: List<MXBackupPair> = emptyList(),

    // ── Wiring configuration ──
    // Signal cable routing
    /** Priorité de routage câbles signal. */
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.BR_COL_MAJOR,
    // Power cable wizard
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.TR_COL_MAJOR,
    var powerWattFormula: PowerWattFormula = PowerWattFormula.FULL_WHITE,
    /** Formule de câbles power. */
    var powerPortFormula: PortFormula = PortFormula.SIMPLEST,
    // ── Alimentation et options avancées ─────────────────────────────────────
    /** Câbles power en forme de Y.
     *  • false → câble simple 6 ports classique
     *  • true  → câble Y */
    var powerYCableEnabled: Boolean = false,

    // MARK: Features
    // ── Options avancées : saisie globale ────────────────────────────────────
    var roundedCorners: Boolean = false,
    // Special fixtures
    var selectedSpecialFixtures: List<String> = listOf(),

    // Special fixture tile positions
    // Irregular tile geometry: corner tiles.
    var cornerTiles: Set<CornerPosition> = emptySet(),
    // Triangle tiles.
    var triangleTiles: Set<TrianglePosition> = emptySet(),
    // Big triangle tiles.
    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),

    // ── Panel product ─────────────────────────────────────────────────────
    // ── Produit sur mesure ───────────────────────────────────────────────────
    // Product spec
    // Custom product spec
    /** Non-null quand [product] == [ProductType.CUSTOM]. */
    /** User-defined product dimensions/specs; meaningful only when [product] == [ProductType.CUSTOM]. */
    var customSpec: CustomProduct? = null,

    // ── Official catalog product ──────────────────────────────────────────
    // Product catalogue spec
    /** Id of the catalog product this wall's spec comes from, if any. */
    /** ID of a product picked from the global catalog instead of an
     *  in-project custom panel; null for non-catalog screens. */
    /** When set, this wall's product was picked from the official catalog. */
    var catalogProductId: String? = null,
    /** Per-wall spec overrides (watts, weight) applied on top of a built-in product's defaults. */
    var catalogSpecOverride: CustomProduct? = null,

    // ── Projector spec ────────────────────────────────────────────────────
    // Projector spec
    /** Non-null quand [product] == [ProductType.PROJECTOR]. */
    /** Set when [product] == [ProductType.PROJECTOR]. */
    var projectorSpec: ProjectorSpec? = null,

    // MARK: Redundancy
    // ── Paramètres généraux ───────────────────────────────────────────────────
    // Redundancy & operational settings
    var redundancy: Boolean = true,
    // When true, the wall needs an extra CD for redundancy.
    /** Redondance propre à la liaison C&D, distincte de [redundancy]. */
    var cdRedundancy: Boolean = true,

    // MARK: Processor redundancy
    // When true, the wall needs an extra processor for redundancy.
    /** Redondance propre au rack PROCESSEURS, découplée de [redundancy]. */
    var processorRedundancy: Boolean = false,

    // MARK: Brightness caps
    /** Per-wall brightness as a percent (0.0–100.0). */
    var brightnessPercent: Double = 100.0,     // 0–100 %

    // MARK: Mechanical
    var rigging: RiggingMethod = RiggingMethod.HANGING,

    // MARK: Appearance
    // ── Appearance & metadata ────────────────────────────────────────────
    // Visual
    /** Index de la couleur de mur. */
    var colorIndex: Int = 0,

    // MARK: Group mirror/unified mode
    // ── Group mirror/unified fields ───────────────────────────────────────
    // ── Créateur de murs liés par pliage ─────────────────────────────────────
    // Canvas / group layout
    /** Vrai sur le MUR MIROIR : ses paramètres de câblage suivent ceux du mur producteur. */
    var groupMirrorMode: Boolean = false,
    /** Vrai si le groupe est « processeurs unifiés ». */
    /** When true, this screen is merged into a unified group display.
     *  Each child carries a [groupPanelCol]/[groupPanelRow] offset on the
     *  group's panel grid, and [groupCanvasY] gives its row placement. */
    var groupUnifiedMode: Boolean = false,

    // MARK: Group canvas translation
    // Canvas group data
    // Anchor cell of this wall inside the unified group canvas grid.
    /** Position dans le canvas de groupe (alignement de groupe). */
    var groupPanelCol: Int = 0,                  // Column offset within the group's mapping
    var groupPanelRow: Int = 0,                  // Row offset within the group's mapping

    // ── Previz / 3D placement ─────────────────────────────────────────────
    // ── Position producteur éditable ─────────────────────────────────────────
    /** Col/ligne panneau de la croix producteur. */
    /** Producer canvas position (col, row). */
    var producerPanelCol: Int = 0,
    var producerPanelRow: Int = 0,
    /** False jusqu'à ce que la position soit calculée ou définie manuellement. */
    var producerPositionInitialized: Boolean = false,
    // ── Option orientation ────────────────────────────────────────────────────
    var previzOrientation: PrevizOrientation = PrevizOrientation.UPRIGHT,
    /**
     * Offset vertical du mur dans son canvas de groupe (en rangées de canvas comptées depuis le haut).
     */
    var groupCanvasY: Int = 0,                   // Y pixel offset in the group canvas

    // MARK: Group canvas split
    // ── Group canvas split ──
    // ── Canvas column split ───────────────────────────────────────────────
    // ── Canvas : découpe et composition ──────────────────────────────────────
    // canvasSplitCol: panel column at which to cut.
    // canvasSplitOffsetX: horizontal pixel offset of the split.
    // canvasSplitOffsetY: vertical pixel offset of the split.
    /** Colonne de coupe canvas. null = pas de découpe. */
    /** Sub-processor mapping for canvas-split screens: panelCol (0-indexed)
     *  at which this screen's contribution starts. Null when the screen is
     *  not canvas-split. */
    var canvasSplitCol: Int? = null,
    /** Index de coupure processeur. null = défaut. */
    /** Per-screen processor-split columns, e.g. `[3, 6]` gives 3
     *  sub-processors: sp0 cols0..2, sp1 cols3..5, sp2 cols6..end.
     *  Null when unused. */
    var processorSplitCols: List<Int>? = null,
    /** Offset of this screen on the shared canvas when it is moved to an
     *  independent sub-processor. (0,0) = stacked at the split grid cell. */
    /** Décalage horizontal d'un canvas en mode découpe/étirement (en pixels). */
    /** Offset of the split region's origin within this wall. */
    var canvasSplitOffsetX: Int = 0,
    /** Décalage vertical d'un canvas en mode découpe/étirement (en pixels). */
    var canvasSplitOffsetY: Int = 0,
    // ── Manual canvas-crop split ──
    /** Group split position in canvas pixels; null when unset. */
    var groupSplitPx: Int? = null,

    // MARK: Group canvas content / zones
    // ── Canvas Remap ──
    /** Content scaling mode for the split region. */
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.PHYSICAL_LAYOUT,

    // 2D grid split of the logical canvas (rows × cols).
    // ── Découpe par rangées et colonnes ──────────────────────────────────────
    /** Per-screen split into [canvasSplitRows] × [canvasSplitCols]
     *  sub-processor blocks, with [canvasRowSpacingY] / [canvasColSpacingX]
     *  blank gaps between them. 1x1 / 0 gaps = no effect. */
    /** Active processor channel rows in the split sub-grid. */
    /** How many horizontal segments ("row shifts") the wall is split into. 1 = no split. */
    var canvasSplitRows: Int = 1,
    /** Vertical spacing in canvas pixels between split rows. */
    /** Pixel gap inserted between row-shift segments vertically. */
    var canvasRowSpacingY: Int = 0,
    /** Active processor channel columns in the split sub-grid. */
    /** How many vertical segments ("col shifts") the wall is split into. 1 = no split. */
    var canvasSplitCols: Int = 1,
    /** Horizontal spacing in canvas pixels between split columns. */
    /** Pixel gap inserted between col-shift segments horizontally. */
    var canvasColSpacingX: Int = 0,

    // MARK: Extra processors
    // ── Extra Processors ──
    // ── Extra processors ─────────────────────────────────────────────────
    /** Extra processors added on top of the computed base processor count. */
    // Number of additional processors of this screen's type.
    var extraProcessors: Int = 0,

    // MARK: Per-wall power standard override (null = not set)
    // ── Per-wall power standard override ──────────────────────────────────
    // Power standard of this screen; may be null
    /** Standard that will power this screen's panels.  `null` = not declared. */
    /** Per-wall override of the project's power standard. Null = inherit the project setting. */
    var screenPowerStandard: PowerStandard? = null,

    // MARK: Manual canvas pixel size -- optional override of the canvas frame
    // this wall maps onto (null = not set).
    // ── Manual canvas ──
    // ── Surcharge manuelle du format canvas ──────────────────────────────────
    // Manual canvas override
    // Manual canvas override (raw pixel values, null = auto)
    // ── Manual split-canvas size ──────────────────────────────────────────
    // Manual override of the split canvas pixel size; null uses the derived size.
    /** Manual canvas size + offset override. Null size = the canvas
     *  size is derived automatically. Position is offset from the
     *  canvas top-left. */
    /** Remplace les dimensions canvas calculées. */
    /** Manual canvas size override. */
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    // Translation of the overridden canvas relative to the wall's left/top
    // edges.
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,

    // ── Wiring Persistence ──
    // ── Câblage métier (snapshot) ────────────────────────────────────────────
    // ── Wiring drawings ──────────────────────────────────────────────
    // Cable wiring layout (signal and power)
    // ── Signal wiring diagram ─────────────────────────────────────────────
    /** Full signal wiring diagram document. */
    /** Résultat du calcul ligne de signal. */
    /** Port-by-port signal wiring. `null` when no wiring is set. */
    var signalWiring: SignalWiringData? = null,
    // ── Power wiring diagram ──────────────────────────────────────────────
    /** Résultat du calcul ligne d'alimentation. */
    /** Full power wiring diagram document. */
    var powerWiring: PowerWiringData? = null,

    // ── Overlay image placements ──────────────────────────────────────────
    // ── Positions manuelles des widgets overlay ──────────────────────────────
    // MARK: Per-wall correction tool offsets
    // Label offsets
    // Pill, logo and SMPTE overlay offsets.
    // Producer pill offset within the cell, as fractions of the cell
    /** Pill overlay offset as a fraction of wall width/height. */
    var pillOffsetFX: Double = 0.0,
    var pillOffsetFY: Double = 0.0,

    // ── Position du logo ─────────────────────────────────────────────────────
    // Logo / brand glyph offset, in the same fractional coordinates
    /** Logo overlay offset as a fraction of wall width/height. */
    var logoOffsetFX: Double = 0.0,
    var logoOffsetFY: Double = 0.0,

    // ── Position de la barre SMPTE ───────────────────────────────────────────
    // SMPTE band offset within the cell, in the same fractional coordinates
    /** SMPTE overlay offset as a fraction of wall width/height. */
    var smpteOffsetFX: Double = 0.0,
    var smpteOffsetFY: Double = 0.0,

    // ── Échelles des widgets ─────────────────────────────────────────────────
    // Producer overlay scale factors for the pill, logo and SMPTE band
    /** Overlay scale multipliers. */
    var pillScale: Double = 1.0,
    var logoScale: Double = 1.0,
    var smpteScale: Double = 1.0,

    // Set on every wall of a project file saved before schema versioning began.
    var legacyLayout: Boolean = false,
) {
    // ── Fractional height ─────────────────────────────────────────────────

    // Each half row counts as half a panel: heightRows 4 with both half flags set gives 3.0.
    // Nothing clamps the result, so heightRows 0 with a half flag gives a negative value.
    val heightPanels: Double
        get() = heightRows.toDouble() - (if (firstRowHalf) 0.5 else 0.0) - (if (lastRowHalf) 0.5 else 0.0)

    // Requiring rows keeps a half-row flag left on an empty wall from being treated as a real half
    // row.
    // Half-row flags count only when the wall has at least one row, so a wall with no rows never
    // reports a half row.
    val hasFirstHalfRow: Boolean get() = firstRowHalf && heightRows > 0
    val hasLastHalfRow: Boolean get() = lastRowHalf && heightRows > 0

    // ── Per-column half-panel companions ──────────────────────────────────────
    // ── Corner tile row companions ────────────────────────────────────────
    // Corner/triangle tiles add a companion row at the top and/or bottom,
    // but only for the columns next to the active corners:
    //   TL/BL → cols 0-1   TR/BR → cols W-2 and up

    /** True if this column should get a top half-panel companion. */
    /** True when this column needs a companion row above (corner tiles at TL or TR in the top row).
     *  GRAPHITE_HALF screens never get companion rows. */
    fun hasTopCompanion(col: Int): Boolean {
        if (isEmpty) return false
        // GRAPHITE_HALF walls never get companions.
        if (product == ProductType.GRAPHITE_HALF) return false
        // A wall that already starts with a half row gets no extra top companion. The bottom check
        // below works the same way.
        // A half-height first row already fills the corner, so a companion row would double it.
        if (hasFirstHalfRow) return false
        // With widthPanels 10, lastCol is 9, so right-side corners match columns 8 and 9 and
        // left-side corners match columns 0 and 1. At width 2 or less, both ranges cover every
        // column.
        // A corner affects the first two and last two columns, not just the edge column. With
        // widthPanels = 10 these are columns 0–1 and 8–9. On walls 3 or fewer wide, the left and
        // right ranges overlap.
        val lastCol = widthPanels - 1
        return ((CornerPosition.TL in activeCornerTiles || TrianglePosition.TL in activeTriangleTiles) && col <= 1) ||
               ((CornerPosition.TR in activeCornerTiles || TrianglePosition.TR in activeTriangleTiles) && col >= lastCol - 1)
    }

    /** True if this column should get a bottom half-panel companion. */
    /** True when this column needs a companion row below (corner tiles at BL or BR in the bottom row).
     *  GRAPHITE_HALF screens never get companion rows. */
    fun hasBottomCompanion(col: Int): Boolean {
        if (isEmpty || product == ProductType.GRAPHITE_HALF) return false
        // Same rule as the top: a half-height last row leaves no room for a bottom companion.
        if (hasLastHalfRow) return false
        val atCol0 = col <= 1
        val lastCol = widthPanels - 1
        val atLast = col >= lastCol - 1
        val corners = activeCornerTiles
        val triangles = activeTriangleTiles
        return (atCol0 && (corners.contains(CornerPosition.BL) || triangles.contains(TrianglePosition.BL))) ||
               (atLast && (corners.contains(CornerPosition.BR) || triangles.contains(TrianglePosition.BR)))
    }

    /** Total visual rows for this column including corner companion rows. */
    /** Total visual row count for a given column (always >= heightRows). */
    fun visualRowCount(col: Int): Int =
        heightRows + (if (hasTopCompanion(col)) 1 else 0) + (if (hasBottomCompanion(col)) 1 else 0)

    /** True if this visual row is a top or bottom half-panel companion (not a real panel). */
    /** True when [visualRow] is a companion row: right after the top row, or right before the bottom row. */
    fun isCompanionRow(visualRow: Int, col: Int): Boolean {
        // The companion checks run once here. The total then equals visualRowCount(col).
        val top = hasTopCompanion(col)
        val bot = hasBottomCompanion(col)
        val total = heightRows + (if (top) 1 else 0) + (if (bot) 1 else 0)
        // The top companion sits directly under visual row 0, and the bottom one directly above
        // the last visual row. With 4 rows and both companions, total is 6 and the companions are
        // visual rows 1 and 4.
        if (top && visualRow == 1) return true
        if (bot && visualRow == total - 2) return true
        return false
    }

    /** Logical row for a visual row, accounting for companion rows. Returns null for companion rows. */
    /** Converts a visual row to a logical panel row, or null for companion rows. */
    fun logicalRow(visualRow: Int, col: Int): Int? {
        // A companion row has no logical panel row, so this returns null.
        if (isCompanionRow(visualRow, col)) return null
        // Each companion row before visualRow shifts the logical index down by one. With a top
        // companion at visual row 1, visual row 3 maps to logical row 2.
        var offset = 0
        // Each companion row before visualRow shifts the mapping down by one. In the 4-row,
        // two-companion case, visual rows 0, 2, 3 and 5 map to logical rows 0, 1, 2 and 3.
        for (vr in 0 until visualRow) {
            if (isCompanionRow(vr, col)) offset++
        }
        return visualRow - offset
    }

    /**
     * Half rows are tested first, so they stay half height even on GRAPHITE_HALF. That product
     * never gets half-height corner panels.
     */
    /** True when the row [row] of column [col] renders as a half-height panel.
     *  Covers a wall-level first/last half row and a corner/triangle half cell
     *  at a screen corner. */
    fun isHalfHeightPanel(row: Int, col: Int): Boolean {
        // Wall-level half rows are checked before the product test, so they apply to GRAPHITE_HALF
        // walls too.
        if (hasFirstHalfRow && row == 0) return true
        if (hasLastHalfRow && row == heightRows - 1) return true
        // A GRAPHITE_HALF wall never has corner half cells.
        if (product == ProductType.GRAPHITE_HALF) return false
        val atCol0 = col <= 1
        val lastCol = widthPanels - 1
        val atLast = col >= lastCol - 1
        // Corner half cells use the same two-column reach at each end as the companion rows.
        // A corner or triangle tile makes the two outermost columns at that corner half height
        // (cols 0–1 on the left, w-1 and w on the right).
        val lastRow = heightRows - 1
        val corners = activeCornerTiles
        val triangles = activeTriangleTiles
        if (row == 0 && atCol0 && (corners.contains(CornerPosition.TL) || triangles.contains(TrianglePosition.TL))) return true
        if (row == lastRow && atCol0 && (corners.contains(CornerPosition.BL) || triangles.contains(TrianglePosition.BL))) return true
        if (row == 0 && atLast && (corners.contains(CornerPosition.TR) || triangles.contains(TrianglePosition.TR))) return true
        if (row == lastRow && atLast && (corners.contains(CornerPosition.BR) || triangles.contains(TrianglePosition.BR))) return true
        return false
    }

    // ── Projector-specific properties ──

    /** True when this wall is a projector grid configuration. */
    val isProjector: Boolean get() = product == ProductType.PROJECTOR

    /** True when this wall was built from an official catalog product. */
    val isOfficialCatalogProduct: Boolean get() =
        product == ProductType.CUSTOM && catalogProductId != null

    /** True for a wall whose product is a user-built custom CUSTOM product (no catalog id). */
    val isUserCustomProduct: Boolean get() =
        product == ProductType.CUSTOM && catalogProductId == null

    /** Fraction of the raw [widthPanels] panel-widths that are actual content after blend overlap.
     *  1.0 for non-projector walls; width-adjusted fraction for projector arrays. */
    val effectivePanelWidthRatio: Double
        get() {
            if (!isProjector) return 1.0
            // A projector wall without a spec is measured against a default ProjectorSpec, not
            // against the fallbacks used by pixelsWide and pixelsTall.
            val spec = projectorSpec ?: ProjectorSpec()
            val resW = spec.resolution.pixelsWide
            // A zero resolution gives no meaningful ratio, so the raw width is used as is.
            if (resW <= 0.0) return 1.0
            val n = widthPanels.toDouble()
            val overlap = spec.blendOverlapPx
            // Example: 3 projectors 1920 px wide with a 240 px blend give (5760 − 2·240) / 5760 ≈
            // 0.917, since each of the n − 1 seams loses one overlap.
            return (n * resW - (n - 1) * overlap) / (n * resW)
        }

    /** Fraction of the raw [heightRows] panel-heights that are actual content after blend overlap.
     *  1.0 for non-projector walls or single-row projector walls; height-adjusted fraction otherwise. */
    val effectivePanelHeightRatio: Double
        get() {
            // With one row the formula would also give 1.0. The guard also keeps a zero-row wall
            // from dividing by zero.
            if (!isProjector || heightRows <= 1) return 1.0
            val spec = projectorSpec ?: ProjectorSpec()
            val resH = spec.resolution.pixelsTall
            if (resH <= 0.0) return 1.0
            val n = heightRows.toDouble()
            val overlap = spec.blendOverlapVerticalPx
            // Same seam rule vertically: 2 rows of 1080 px with a 120 px overlap give (2160 − 120)
            // / 2160 ≈ 0.944.
            return (n * resH - (n - 1) * overlap) / (n * resH)
        }

    @JvmName("effectivePanelWidthRatioOf")
    fun getEffectivePanelWidthRatio(): Double {
        if (!isProjector) return 1.0
        val spec = projectorSpec ?: ProjectorSpec()
        val contentW = spec.resolution.pixelsWide.toDouble()
        if (contentW <= 0) return 1.0
        val totalW = widthPanels.toDouble()
        val overlap = spec.blendOverlapPx.toDouble()
        // Each seam between neighbours loses one overlap. Example: 3 × 1920 px with a 200 px
        // overlap gives 5360 / 5760 ≈ 0.93.
        val effectivePitchW = (totalW * contentW) - ((totalW - 1) * overlap)
        val nominalW = totalW * contentW
        return effectivePitchW / nominalW
    }

    @JvmName("effectivePanelHeightRatioOf")
    fun getEffectivePanelHeightRatio(): Double {
        // A single projector row has no vertical seam, so the ratio is exactly 1.
        if (!isProjector || heightRows <= 1) return 1.0
        val spec = projectorSpec ?: ProjectorSpec()
        val contentH = spec.resolution.pixelsTall.toDouble()
        if (contentH <= 0) return 1.0
        val totalH = heightRows.toDouble()
        val overlap = spec.blendOverlapVerticalPx.toDouble()
        val effectivePitchH = (totalH * contentH) - ((totalH - 1) * overlap)
        val nominalH = totalH * contentH
        return effectivePitchH / nominalH
    }

    // ── Panel product derived properties ──────────────────────────────────
    val pixelsWide: Int get() = when (product) {
        // A CUSTOM wall with no customSpec falls back to a 192 × 192 px, 500 × 500 mm panel.
        ProductType.CUSTOM    -> customSpec?.pixelsWide ?: 192
        // A projector without a spec is treated as 1920 × 1080.
        ProductType.PROJECTOR -> projectorSpec?.resolution?.pixelsWide ?: 1920
        else                  -> product.pixelsWide
    }

    val pixelsTall: Int
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.pixelsTall ?: 192
            ProductType.PROJECTOR -> projectorSpec?.resolution?.pixelsTall ?: 1080
            else -> product.pixelsTall
        }

    val panelAspect: Double
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.panelAspect ?: 1.0
            ProductType.PROJECTOR -> {
                val spec = projectorSpec ?: ProjectorSpec()
                val w = spec.resolution.pixelsWide.toDouble()
                val h = spec.resolution.pixelsTall.toDouble()
                // Height over width. Example: 1080 / 1920 = 0.5625.
                // The aspect is height over width, so 1920 × 1080 gives 0.5625.
                if (w > 0.0) h / w else 1.0
            }
            else -> product.panelAspect
        }

    val panelWidthMM: Double get() = when (product) {
        ProductType.CUSTOM    -> customSpec?.panelWidthMM ?: 500.0
        // Projector walls have no physical panel size, so every mm, ft and m getter returns 0 for
        // them.
        ProductType.PROJECTOR -> 0.0
        else                  -> product.panelWidthMM
    }

    val panelHeightMM: Double
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.panelHeightMM ?: 500.0
            ProductType.PROJECTOR -> 0.0
            else -> product.panelHeightMM
        }

    // Imperial getters (feet)
    // 304.8 mm per foot, so a 500 mm panel is about 1.64 ft.
    /**
     * 304.8 mm per foot.
     */
    val panelWidthFt: Double get() = panelWidthMM / 304.8
    val panelHeightFt: Double get() = panelHeightMM / 304.8
    // Metric convenience getters (metres)
    val panelWidthM: Double get() = panelWidthMM / 1000.0
    val panelHeightM: Double get() = panelHeightMM / 1000.0

    // catalogSpecOverride applies only to built-in products. A CUSTOM wall always reads
    // customSpec, even when catalogProductId is set.
    val wattsPerPanel: Double  get() = when (product) {
        ProductType.CUSTOM    -> customSpec?.wattsPerPanel ?: 0.0
        ProductType.PROJECTOR -> 0.0
        else                  -> catalogSpecOverride?.wattsPerPanel ?: product.wattsPerPanel
    }
    // Uses the same precedence as wattsPerPanel: override first, then the product default.
    val weightPerFullTile: Double  get() = when (product) {
        ProductType.CUSTOM    -> customSpec?.weightLbs ?: 0.0
        ProductType.PROJECTOR -> 0.0
        else                  -> catalogSpecOverride?.weightLbs ?: product.weightPerFullTile
    }
    // CUSTOM and PROJECTOR products have no half-tile weight.
    val weightPerHalfTile: Double  get() = when (product) {
        // Half-tile weight ignores catalogSpecOverride and always uses the product default.
        ProductType.CUSTOM, ProductType.PROJECTOR -> 0.0
        else -> product.weightPerHalfTile
    }

    /**
     * A catalog override applies only when its maxNits is positive.
     */
    val maxNits: Int get() = when (product) { ProductType.CUSTOM -> customSpec?.maxNits ?: 0; ProductType.PROJECTOR -> 0; else -> catalogSpecOverride?.maxNits?.takeIf { it > 0 } ?: product.maxNits }

    val productShortName: String
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.displayName ?: "Custom"
            ProductType.PROJECTOR -> {
                val spec = projectorSpec
                val resName = spec?.resolution?.shortName ?: "HD"
                "$resName Proj"
            }
            else -> product.shortName
        }

    val productDisplayName: String
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.displayName ?: "Custom Product"
            ProductType.PROJECTOR -> {
                val spec = projectorSpec
                "Projector (${spec?.resolution?.rawValue ?: "HD (1920×1080)"})"
            }
            else -> product.rawValue
        }

    val productPixelDescription: String
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.pixelDescription ?: ""
            ProductType.PROJECTOR -> {
                val spec = projectorSpec ?: ProjectorSpec()
                "${spec.resolution.pixelsWide}×${spec.resolution.pixelsTall}px/projector"
            }
            else -> product.pixelDescription
        }

    /** Returns a formatted size string for the current product. */
    fun productSizeString(useMetric: Boolean): String {
        return when (product) {
            ProductType.CUSTOM -> customSpec?.sizeString(useMetric) ?: "Custom"
            ProductType.PROJECTOR -> {
                val spec = projectorSpec
                spec?.resolution?.rawValue ?: "HD (1920×1080)"
            }
            else -> product.panelSizeString(useMetric)
        }
    }

    val supportsCornerTiles: Boolean
        get() = product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF

    /**
     * Stored selections are kept when the product changes but are ignored unless the product
     * supports them and the wall is non-empty.
     *
     * The stored set is kept when the product changes but is only reported for Graphite products
     * on a non-empty wall.
     */
    val activeCornerTiles: Set<CornerPosition>
        get() = if (supportsCornerTiles && !isEmpty) cornerTiles else emptySet()

    val supportsTriangleTiles: Boolean
        get() = product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF

    val activeTriangleTiles: Set<TrianglePosition>
        get() = if (supportsTriangleTiles && !isEmpty) triangleTiles else emptySet()

    val supportsBigTriangleTiles: Boolean
        get() = product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF

    val activeBigTriangleTiles: Set<BigTrianglePosition>
        get() = if (supportsBigTriangleTiles && !isEmpty) bigTriangleTiles else emptySet()

    val isEmpty: Boolean get() = widthPanels == 0 || heightRows == 0

    val halfRowCount: Int
        get() {
            return (if (hasFirstHalfRow) 1 else 0) + (if (hasLastHalfRow) 1 else 0)
        }

    /**
     * Clamped so half rows on a one-row wall cannot make the count negative.
     */
    val fullRows: Int get() = maxOf(0, heightRows - halfRowCount)

    val hasHalfRow: Boolean get() = halfRowCount > 0

    val fullTileCount: Int get() = widthPanels * fullRows

    /**
     * If the product has no half-height variant, half rows add no tiles at all.
     */
    val halfTileCount: Int get() = if (product.halfHeightProduct != null) widthPanels * halfRowCount else 0

    val totalPanelCount: Int get() = fullTileCount + halfTileCount

    val pixelWidth: Int
        get() {
            if (isEmpty) return 0
            // Overlap is subtracted once per seam between projectors, so 3 projectors 1920 wide with
            // 200 px blend give 5760 - 400 = 5360.
            if (isProjector) {
                val spec = projectorSpec ?: ProjectorSpec()
                // Same seam rule as the width ratio: 3 × 1920 − 2 × 200 = 5360 px.
                return widthPanels * spec.resolution.pixelsWide - (maxOf(0, widthPanels - 1) * spec.blendOverlapPx)
            }
            return widthPanels * pixelsWide
        }

    /**
     * Projector rows subtract the vertical blend once per seam, so 2 rows of 1080 with 100 px
     * overlap give 2060. LED half rows add half of pixelsTall, rounded down.
     */
    val pixelHeight: Int
        get() {
            if (isProjector) {
                if (heightRows <= 0) return 0
                val spec = projectorSpec ?: ProjectorSpec()
                return heightRows * spec.resolution.pixelsTall - (maxOf(0, heightRows - 1) * spec.blendOverlapVerticalPx)
            }
            // Integer halving drops the remainder when pixelsTall is odd.
            val halfH = pixelsTall / 2
            return fullRows * pixelsTall + halfRowCount * halfH
        }

    val totalPixels: Int
        get() {
            if (isEmpty) return 0
            if (isProjector) {
                return pixelWidth * pixelHeight
            }
            val halfPixels = pixelsWide * (pixelsTall / 2)
            val fullPixels = pixelsWide * pixelsTall
            // Only panels overlapping the manual canvas are counted, and half-height panels count half
            // their pixels.
            // Sums pixels panel by panel, so the crop is honoured and half-height panels count
            // half. A column or row outside the crop contributes 0.
            return (0 until widthPanels).sumOf { col ->
                if (!isColumnWithinCanvas(col)) 0
                else (0 until heightRows).sumOf { row ->
                    if (!isVisualRowWithinCanvas(row, col)) 0
                    else if (isHalfHeightPanel(row, col)) halfPixels
                    else fullPixels
                }
            }
        }

    val resolution: String
        get() = if (isEmpty) "" else "${pixelWidth}×${pixelHeight}"

    // ── Canvas crop / split helpers ──────────────────────────────────────────

    /**
     * Returns false when the entire logical column falls outside the manual canvas
     * horizontal crop range.
     */
    fun isColumnWithinCanvas(col: Int): Boolean {
        // With no width and a zero X offset there is no horizontal crop, so every column passes.
        // An offset alone still crops, running from the offset to the right edge of the wall.
        if (manualCanvasWidth == null && manualCanvasOffsetX == 0) return true
        val colStartPx = col * pixelsWide
        val colEndPx = colStartPx + pixelsWide
        val canvasCropStart = manualCanvasOffsetX
        // Without a manual width, the canvas runs from the offset to the wall's right edge.
        val canvasCropEnd = canvasCropStart + (manualCanvasWidth ?: (pixelWidth - manualCanvasOffsetX))
        // Half-open overlap test. Example with 192 px columns, offset 200 and width 400: the crop
        // spans 200..600, so column 0 (0..192) fails, columns 1–3 pass, and column 4 (768..)
        // fails.
        // A column that only partly overlaps the canvas still counts as inside.
        return colStartPx < canvasCropEnd && colEndPx > canvasCropStart
    }

    /**
     * Pixel height of a single visual row for panel at [col].
     * Companion rows, and rows with no logical row, count as half height.
     */
    fun visualRowPixelHeight(visualRow: Int, col: Int): Int = when {
        // Companion rows, and visual rows with no logical row, are half a panel tall.
        isCompanionRow(visualRow, col) -> pixelsTall / 2
        else -> {
            val l = logicalRow(visualRow, col)
            if (l != null) {
                if (isHalfHeightPanel(l, col)) pixelsTall / 2 else pixelsTall
            } else {
                pixelsTall / 2
            }
        }
    }

    /**
     * Returns false when a visual row falls outside the vertical crop region.
     * All rows pass when no vertical crop is set; otherwise rows whose pixel
     * span overlaps the crop region return true, including rows that straddle
     * a crop boundary.
     */
    fun isVisualRowWithinCanvas(visualRow: Int, col: Int = 0): Boolean {
        // Each call adds up the heights of every visual row above this one, so the cost grows with
        // the row index.
        if (manualCanvasHeight == null && manualCanvasOffsetY == 0) return true
        // The row's top is the sum of the heights of the rows above it in this column, so each
        // call is linear in the row index.
        var visualY = 0
        for (r in 0 until visualRow) {
            visualY += visualRowPixelHeight(r, col)
        }
        val rowHeight = visualRowPixelHeight(visualRow, col)
        val canvasCropStart = manualCanvasOffsetY
        val canvasCropEnd = canvasCropStart + (manualCanvasHeight ?: (pixelHeight - manualCanvasOffsetY))
        // A row that only partly overlaps the crop still passes, so it counts in full toward
        // totalPixels.
        return visualY < canvasCropEnd && visualY + rowHeight > canvasCropStart
    }

    /**
     * Number of screen columns that fall within the manual canvas crop.
     * Equal to [widthPanels] when no horizontal crop is active.
     */
    val canvasWidthPanels: Int
        get() {
            if (manualCanvasWidth == null) return widthPanels
            return (0 until widthPanels).count { isColumnWithinCanvas(it) }
        }

    /**
     * Returns the effective total image width in pixels for the canvas area.
     *
     * A manual width wins. Otherwise split rows take precedence over split columns. For example,
     * 10 panels split over 3 rows give ceil(10/3) = 4 panels of width.
     */
    val effectiveCanvasWidth: Int
        get() {
            // A manual width takes priority over any split. Split rows are checked before split
            // columns, so when both are set only the row split applies.
            manualCanvasWidth?.let { return it }
            if (canvasSplitRows > 1) {
                // The wall's columns are dealt across the rows. Example: 10 panels in 3 rows take
                // ceil(10/3) = 4 panels, so 768 px at 192 px each.
                val panelsPerCanvas = Math.ceil(widthPanels.toDouble() / canvasSplitRows).toInt()
                return panelsPerCanvas * pixelsWide
            }
            if (canvasSplitCols > 1) {
                // Split columns place full-width copies side by side with a gap between each pair.
                return pixelWidth * canvasSplitCols + canvasColSpacingX * maxOf(0, canvasSplitCols - 1)
            }
            return pixelWidth
        }

    /**
     * Returns the effective total image height in pixels for the canvas area.
     * Accounts for canvas splits and manual crop.
     *
     * Split columns divide the rows between them but never go below one row of height.
     */
    val effectiveCanvasHeight: Int
        get() {
            manualCanvasHeight?.let { return it }
            if (canvasSplitRows > 1) {
                // Pairs with the row split in the width: 2 rows of 192 px (384 px) in 3 split rows
                // with 20 px spacing give 384 × 3 + 20 × 2 = 1192.
                return pixelHeight * canvasSplitRows + canvasRowSpacingY * maxOf(0, canvasSplitRows - 1)
            }
            if (canvasSplitCols > 1) {
                // Rows are divided across the columns, rounded down but never below one. Half rows are
                // ignored here: 6 rows in 2 columns give 3 × pixelsTall.
                return Math.max(1, heightRows / canvasSplitCols) * pixelsTall
            }
            return pixelHeight
        }

    // ── Canvas row / pixel geometry ────────────────────────────────────────
    // Rows (full and half) and pixel height that overlap the manual canvas window.
    val canvasLogicalRowStats: CanvasLogicalRowStats
        get() {
            // Without a manual height or offset, the whole wall is the canvas, so the wall's own
            // row and pixel totals apply.
            if (manualCanvasHeight == null && manualCanvasOffsetY == 0) {
                return CanvasLogicalRowStats(
                    fullRows = fullRows,
                    halfRowCount = halfRowCount,
                    pixelHeight = pixelHeight
                )
            }
            val cy1 = manualCanvasOffsetY
            // Without a manual height the canvas is unbounded below the offset
            // A null manual height leaves the window open down to the bottom of the wall.
            val cy2 = manualCanvasHeight?.let { cy1 + it } ?: Int.MAX_VALUE
            var y = 0; var f = 0; var h = 0; var px = 0
            // Half rows are judged from column 0 only. px keeps the overlapped area, so rows cut by
            // the canvas edge add only their visible part.
            for (row in 0 until heightRows) {
                // Whether a row is half height is read from column 0 alone, so a row counts as
                // wholly half or wholly full.
                val half = isHalfHeightPanel(row, 0)
                // Half rows use integer halving; a 175-pixel panel gives an 87-pixel half row.
                val rh = if (half) pixelsTall / 2 else pixelsTall
                val ry2 = y + rh
                // A row partly inside the window adds one to the full or half count, but only its
                // overlapping pixel lines go into px.
                if (y < cy2 && ry2 > cy1) {
                    // For a 168-pixel row at y 0 and a window starting at 100, 68 pixel lines
                    // times the panel width are added.
                    px += (minOf(ry2, cy2) - maxOf(y, cy1)) * pixelsWide
                    if (half) h++ else f++
                }
                y += rh
            }
            // Dividing px back by the width gives the pixel height inside the window; the floor of
            // 1 avoids division by zero for a zero-width panel.
            // max(1, …) avoids dividing by zero when pixelsWide is 0.
            return CanvasLogicalRowStats(f, h, px / maxOf(1, pixelsWide))
        }

    // ── Dimension display ──────────────────────────────────────────────────
    fun getDimensionsFt(): String {
        if (isEmpty) return ""
        return "${(widthPanels * panelWidthFt).rounded1}w × ${(heightPanels * panelHeightFt).rounded1}h (ft)"
    }

    fun getDimensionsM(): String {
        if (isEmpty) return ""
        return "${(widthPanels * panelWidthM).rounded1}w × ${(heightPanels * panelHeightM).rounded1}h (m)"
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
    // Corner tiles draw 100 W on half rows and 260 W on full rows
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

    /**
     * On a full row, the corner replaces a full tile and adds back a half tile. On a half row, it
     * replaces a half tile.
     */
    private val cornerTileWeightDelta: Double
        get() {
            val corners = activeCornerTiles
            if (corners.isEmpty()) return 0.0
            val cornerLbs = 7.2 * 2.2046  // corner tile weight: 7.2 kg in lbs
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

    private val ledPanelWatts: Double?
        get() {
            if (isEmpty) return null
            val half = product.halfHeightProduct
            // Half tiles draw the half-height product's watts only when that product exists and
            // half tiles are present; otherwise every tile uses the wall product's watts.
            // Half tiles use the half-height product's wattage. The corner delta is added in every
            // branch.
            return if (half != null && halfTileCount > 0) {
                fullTileCount * wattsPerPanel + halfTileCount * half.wattsPerPanel + cornerTilePowerDelta
            } else {
                totalPanelCount * wattsPerPanel + cornerTilePowerDelta
            }
        }
    val powerWatts: Double? get() = ledPanelWatts?.plus(cvtBoxWatts)
    /**
     * Power scales linearly with brightness; 50% gives half the full-brightness watts.
     * Brightness scales only the panel watts. CVT box watts stay fixed.
     */
    val adjustedPowerWatts: Double? get() = ledPanelWatts?.times(brightnessPercent / 100.0)?.plus(cvtBoxWatts)

    private val tileWeightLbs: Double
        get() {
            // Half tiles are weighed by the half-height product's per-tile weight.
            val half = product.halfHeightProduct
            val base = if (half != null)
                fullTileCount * weightPerFullTile + halfTileCount * half.weightPerFullTile
            else
                totalPanelCount * weightPerFullTile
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
            // One unit is counted per two ports, so 5 ports give 3 units, and the count is doubled
            // with redundancy.
            portsNeeded?.let { ports ->
                val cableCount = ceil(ports / 2.0)
                weight += cableCount * 1.0 * kgToLbs
                if (redundancy) {
                    weight += cableCount * 1.0 * kgToLbs
                }
            }

            // Data jumper kits
            val gpTileCount = if (product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF)
                totalPanelCount else 0
            weight += gpTileCount * 0.1 * kgToLbs
            weight += gpTileCount * 0.15 * kgToLbs

            // SOCAPEX + latches
            // Integer division means a wall narrower than 12 panels adds no socapex weight.
            val socapexQty = widthPanels / 2 / 6
            weight += socapexQty * 6.8 * kgToLbs
            weight += socapexQty * 27.0 * kgToLbs

            weight += cvtBoxWeightLbs
            return weight
        }

    // Distribution-box weight only.
    val processingWeightLbs: Double
        get() {
            if (isEmpty || isProjector) return 0.0
            if (mxUsesCvt) return cvtBoxWeightLbs
            if (!processorType.usesDistributionBoxes) return 0.0
            val xd = xdBoxesNeeded ?: return 0.0
            val kg = if (processorType.usesQDSBoxes) 3.5 else 4.7
            return xd * kg * 2.2046
        }

    /**
     * Processing weight is part of the signal/power weight, so it is removed here, and the result
     * is floored at zero.
     */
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
            // Order matters here. Helios, COEX and fixed caps each return before the formula is
            // reached.
            if (processorType == ProcessorType.MEGAPIXEL_HELIOS) {
                return ProcessorType.heliosPixelsPerPort(frequency.hz, bitDepth.bits, heliosSwitchMode)
            }
            if (processorType.isCoex) return mxMaxPixelsPerPort
            processorType.fixedMaxPixelsPerPort?.let { return it }
            val ullDivisor = if (bitDepth.isULL) 2 else 1
            // Pixels per port come from a fixed budget divided by frame rate times bit depth. For
            // example, at 50 Hz and 10 bits that is 252000000 / 500 = 504000 pixels, and 252000 when
            // the bit depth is ULL. The integer divisions truncate.
            // At 3840 Hz and 10 bits this is 252,000,000 / 38,400 = 6,562 pixels (integer
            // division); ULL halves it to 3,281.
            return 252_000_000 / (frequency.hz * bitDepth.bits) / ullDivisor
        }

    // MARK: - Computed

    private val mxMaxPixelsPerPort: Int
        // 950 MHz limit / (bits-per-pixel × refresh).
        get() {
            // Bits per pixel: 8-bit or lower uses 24, 12-bit or higher uses 48, and in-between
            // depths use 32 only on the A10S/A8S Pro card, otherwise 48. At 24 bits and 60 Hz the
            // limit is 950,000,000 / 1440 = 659,722 pixels, so frequency.hz must be non-zero.
            val bitsPerPixel = if (bitDepth.bits <= 8) 24
                               else if (bitDepth.bits >= 12) 48
                               else if (mxReceivingCard == MXReceivingCard.A10S_A8S_PRO) 32
                               else 48
            return 950_000_000 / (bitsPerPixel * frequency.hz)
        }

    /**
     * Width of one panel for SIGNAL-capacity math (panels-per-port).
     * COEX controllers count every tile as at least 128 pixels wide.
     */
    val signalTileWidthPx: Int
        get() = if (processorType.isCoex) maxOf(128, pixelsWide) else pixelsWide

    // Panel cap from pixel cap. Graphite rounds down to half panels (e.g. 5.5),
    // other products to whole panels.
    /**
     * Panels that fit in a single port's pixel capacity. Graphite rounds down
     * to the nearest half panel, everything else to a whole panel.
     */
    val maxPanelsPerPort: Double
        get() {
            val raw = maxPixelsPerPort.toDouble() / (signalTileWidthPx * pixelsTall).toDouble()
            // Graphite keeps half panels: a raw value of 7.8 gives 7.5, while other products give
            // 7.0.
            // A raw fit of 5.8 panels becomes 5.5 for Graphite and 5 for others.
            return if (product == ProductType.GRAPHITE) floor(raw * 2.0) / 2.0 else floor(raw)
        }

    // MARK: - COEX derived

    /**
     * Effective output port count for the currently-selected processor.
     * Nova MX40 in forty-port mode reports 40; everything else uses its
     * `portsPerUnit` constant.
     */
    val effectiveProcessorPorts: Int
        get() = if (processorType == ProcessorType.NOVA_MX40 && mxPortMode == MXPortMode.FORTY_PORT) 40
                else processorType.portsPerUnit

    // Custom pairs whose backup and primary ports both lie within the
    // current processor port count.
    fun getValidCustomBackups(): List<MXBackupPair> {
        val portCount = effectiveProcessorPorts
        // Out-of-range pairs are only skipped here and stay in mxCustomBackups.
        return mxCustomBackups.filter {
            it.backupPort in 1..portCount && it.primaryPort in 1..portCount
        }
    }

    // MARK: - CVT / OPT mapping

    val mxUsesCvt: Boolean
        get() = processorType.supportsCvt && mxConnection == MXSignalConnection.OPTICAL

    /** Controller ports carried on each OPT feed: MCTRL4K 8, MX20/KU20 6,
     *  COEX 10, otherwise 0 (no OPT feeds). */
    val procPortsPerOpt: Int
        get() = when {
            processorType == ProcessorType.NOVA_MCTRL4K -> 8
            processorType == ProcessorType.NOVA_MX20 ||
            processorType == ProcessorType.NOVA_KU20 -> 6
            processorType.isCoex -> 10
            else -> 0
        }

    /** Number of OPT feeds needed to carry all controller ports. */
    val procOptFeeds: Int
        get() {
            val perOpt = procPortsPerOpt
            // Processors without OPT feeds report 0. Otherwise 20 ports at 6 per OPT need 4 feeds.
            return if (perOpt <= 0) 0
                   else ceil(effectiveProcessorPorts.toDouble() / perOpt).toInt()
        }

    /** CVT box variants whose OPT count doesn't exceed the available feeds. */
    fun getAvailableCvtBoxes(): List<MXCvtBox> =
        MXCvtBox.entries.filter { it.optsPerBox <= maxOf(procOptFeeds, 1) }

    /** Panel-carrying ports per OPT, limited by the selected CVT box. */
    val cvtUsablePortsPerOpt: Int
        get() = minOf(procPortsPerOpt, mxCvtBox.usablePortsPerOpt)

    /** Ports needed, split as evenly as possible across the processors;
     *  processors with no ports are dropped. */
    private val cvtPortsPerProcessor: List<Int>
        get() {
            val ports = portsNeeded ?: return emptyList()
            if (ports <= 0.0) return emptyList()
            val total = ceil(ports).toInt()
            // A null or zero processor count is treated as one processor.
            val feeds = max(baseProcessorCount ?: 1, 1)
            val base = total / feeds
            val rem = total % feeds
            // The first `rem` processors take one extra port, so 23 ports on 3 processors give [8,
            // 8, 7]. Zero entries are dropped, so 2 ports on 3 processors give [1, 1].
            return (0 until feeds).map { proc -> base + if (proc < rem) 1 else 0 }
                .filter { it > 0 }
        }

    /** OPT feeds needed for a processor's ports, clamped to 1..procOptFeeds. */
    private fun cvtFeedsForPorts(ports: Int): Int {
        val usable = max(cvtUsablePortsPerOpt, 1)
        // Every processor needs at least one feed, and no processor can use more feeds than it has
        // OPT outputs. With 8 usable ports, 20 ports need 3 feeds, or 2 if procOptFeeds is 2.
        return ceil(ports.toDouble() / usable.toDouble()).toInt().coerceIn(1, max(procOptFeeds, 1))
    }

    val cvtFiberRunsNeeded: Int
        get() = if (!mxUsesCvt) 0 else cvtPortsPerProcessor.sumOf { cvtFeedsForPorts(it) }

    val cvtBoxesNeeded: Int
        get() = if (!mxUsesCvt) 0
                else cvtPortsPerProcessor.sumOf {
                    // Boxes are rounded up per processor, so one box never serves two processors.
                    // With 3 feeds and 2 OPTs per box this gives 2 boxes.
                    ceil(cvtFeedsForPorts(it) / max(mxCvtBox.optsPerBox, 1).toDouble()).toInt()
                }

    val cvtBoxWatts: Double
        get() = cvtBoxesNeeded * mxCvtBox.watts

    /**
     * 2.2046 converts kilograms to pounds.
     */
    val cvtBoxWeightLbs: Double
        get() = cvtBoxesNeeded * mxCvtBox.weightKg * 2.2046

    /** 1-based controller port numbers the CVT box can't carry: within each
     *  OPT group, the positions beyond the box's usable ports per OPT. */
    val mxUnavailablePorts: Set<Int>
        get() {
            if (!mxUsesCvt) return emptySet()
            val per = procPortsPerOpt
            val usable = mxCvtBox.usablePortsPerOpt
            if (per <= 0 || per <= usable) return emptySet()
            // Only the tail of each OPT group is lost. With 10 ports per OPT, 8 usable and 20
            // ports, the unavailable ports are 9, 10, 19 and 20.
            return (1..effectiveProcessorPorts).filter { ((it - 1) % per) + 1 > usable }.toSet()
        }

    /** Controller ports that can actually drive a panel. */
    val usableProcessorPorts: Int
        get() = max(effectiveProcessorPorts - mxUnavailablePorts.size, 1)

    /** Controller port numbers (1-based, in order) that can carry panels. */
    val availableProcessorPortNumbers: List<Int>
        get() = (1..effectiveProcessorPorts).filter { it !in mxUnavailablePorts }

    // MARK: - CVT layout

    /** Boxes in order, each with the controller port ranges feeding it and
     *  its labelled port slots; slots beyond the mappable ports stay empty. */
    fun cvtBoxLayout(): List<CvtBoxLayout> {
        if (!mxUsesCvt) return emptyList()
        val per = procPortsPerOpt
        if (per <= 0) return emptyList()
        val count = effectiveProcessorPorts
        val optsNeeded = kotlin.math.ceil(count.toDouble() / per.toDouble()).toInt()
        val box = mxCvtBox
        // Each OPT section of a box reserves the larger of the box's usable
        // ports and the processor's ports per OPT as labels.
        val labelsPerOpt = maxOf(box.usablePortsPerOpt, per)
        val layout = mutableListOf<CvtBoxLayout>()
        var number = 1
        var opt = 0
        while (opt < optsNeeded) {
            val slots = mutableListOf<CvtPortSlot>()
            val ranges = mutableListOf<IntRange>()
            val cards = box.optsPerBox
            for (card in 0 until cards) {
                val procOpt = opt + card
                if (procOpt >= optsNeeded) break
                val first = procOpt * per
                // The last OPT may be partial when the port count isn't a multiple of `per`.
                val portsThisOpt = minOf(per, count - first)
                val mappable = minOf(box.usablePortsPerOpt, portsThisOpt)
                ranges.add((first + 1)..(first + mappable))
                for (p in 1..labelsPerOpt) {
                    // Labels run on across the cards of one box. With 10 labels per OPT, the
                    // second card's slots start at 11.
                    val boxSlot = card * labelsPerOpt + p
                    slots.add(
                        CvtPortSlot(boxSlot,
                            if (p <= mappable) first + p else null)
                    )
                }
            }
            layout.add(CvtBoxLayout(number, ranges, slots))
            number++
            opt += box.optsPerBox
        }
        return layout
    }

    /** XD section letter for each box. In split mode, boxes starting in the
     *  first half of the ports take A|C|E|G, the rest B|D|F|H; otherwise
     *  letters are assigned in order. */
    fun cvtBoxSections(): List<XDSection> {
        val boxes = cvtBoxLayout()
        if (boxes.isEmpty()) return emptyList()
        val letters = XDSection.entries
        if (mxRedundancyMode == MXRedundancyMode.SPLIT) {
            // This uses integer division, so with an odd port count the middle port counts as
            // backup.
            val half = effectiveProcessorPorts / 2
            val primaries = listOf(XDSection.A, XDSection.C, XDSection.E, XDSection.G)
            val backups = listOf(XDSection.B, XDSection.D, XDSection.F, XDSection.H)
            var pi = 0; var bi = 0
            return boxes.map { box ->
                val startPort = box.procRanges.firstOrNull()?.first ?: 1
                // A fifth primary or backup box reuses G or H, because the index stops at the last
                // letter.
                if (startPort <= half) primaries[pi++.coerceAtMost(primaries.size - 1)]
                else backups[bi++.coerceAtMost(backups.size - 1)]
            }
        }
        // Boxes beyond the number of XD sections all reuse the last letter.
        return boxes.indices.map { letters[it.coerceAtMost(letters.size - 1)] }
    }

    /** Where a controller port plugs in on the CVT box: the XD section
     *  letter and the box port label. Null when the processor doesn't use a
     *  CVT box or the port isn't mapped.
     */
    fun cvtPortSlot(controllerPort: Int): Pair<XDSection, Int>? {
        if (!mxUsesCvt) return null
        val sections = cvtBoxSections()
        for ((i, box) in cvtBoxLayout().withIndex()) {
            val slot = box.slots.firstOrNull { it.procPort == controllerPort }
            // If there are fewer sections than boxes, the box falls back to section A.
            if (slot != null) return (sections.getOrElse(i) { XDSection.A }) to slot.boxPortLabel
        }
        return null
    }

    /** Display form of the same box slot, e.g. "A3". Null when
     *  [cvtPortSlot] is null. */
    fun cvtPortLabel(controllerPort: Int): String? {
        val (section, port) = cvtPortSlot(controllerPort) ?: return null
        return "${section.rawValue}$port"
    }

    /** Runtime eligibility notes for the current MX selection. */
    val mxWarnings: List<String>
        get() {
            val warnings = mutableListOf<String>()

            if (mxUsesCvt && mxCvtBox == MXCvtBox.CVT4K && processorType.isCoex) {
                warnings.add("CVT4K requires firmware V1.0.6 or later to work with COEX controllers.")
                if (mxUnavailablePorts.isNotEmpty()) {
                    // The 9/10 and 19/20 wording assumes 10 ports per OPT and 8 usable ports.
                    warnings.add("CVT4K with COEX exposes only 8 ports per OPT — ports 9/10 (and 19/20) are unavailable.")
                }
            }

            return warnings
        }

    val basePrimaryPorts: Int?
        get() {
            // Empty and projector walls have no port count, so portsNeeded and the CVT totals
            // based on it are empty too.
            if (isEmpty || isProjector) return null
            val cols = canvasWidthPanels
            val stats = canvasLogicalRowStats
            val isHeliosFamily = processorType == ProcessorType.MEGAPIXEL_HELIOS

            if (isHeliosFamily) {
                // Helios: when a whole column fits in one port, columns are packed
                // across ports; otherwise every column gets its own ports, each
                // carrying half of the per-port chain.
                val tileArea = pixelsWide * pixelsTall
                // Half rows count as full tile area here.
                val bandRows = stats.fullRows + stats.halfRowCount
                val columnPixels = bandRows * tileArea
                // Chain cap is counted in whole tiles per port.
                val stackedCapacity = maxPixelsPerPort / maxOf(1, tileArea)
                // If a whole column fits in one port, whole columns are packed per port. Otherwise
                // each column is split over ports that take half the stacked-tile capacity each.
                return if (columnPixels <= maxPixelsPerPort) {
                    // Cross-column packing — fewest ports.
                    val colsPerPort = maxOf(1, maxPixelsPerPort / maxOf(1, columnPixels))
                    // With 7 columns and 2 columns fitting in one port, 4 ports are needed.
                    maxOf(ceil(cols.toDouble() / colsPerPort).toInt(), 1)
                } else {
                    val stackedRowsPerPort = max(1, stackedCapacity / 2)
                    maxOf(cols * ceil(bandRows.toDouble() / stackedRowsPerPort).toInt(), 1)
                }
            }

            // Port capacity uses the signal tile width (widened for COEX).
            val tileWidth = signalTileWidthPx
            return when (portFormula) {
                PortFormula.SIMPLEST -> {
                    // SIMPLEST never splits a column across ports, so it rounds up whole columns
                    // per port.
                    // Columns are never split across ports, so leftover room on each port goes
                    // unused.
                    val pixelsPerColumn = tileWidth * stats.pixelHeight
                    val colsPerPort = maxOf(1, maxPixelsPerPort / maxOf(1, pixelsPerColumn))
                    maxOf(ceil(cols.toDouble() / colsPerPort).toInt(), 1)
                }
                PortFormula.MOST_EFFICIENT -> {
                    val pixelsPerFullCol = tileWidth * pixelsTall
                    // MOST_EFFICIENT counts half rows at half the tile height, rounded down, and
                    // packs all pixels freely.
                    // All canvas pixels are pooled and split across ports regardless of column
                    // boundaries.
                    val pixelsPerHalf = tileWidth * (pixelsTall / 2)
                    val totalPixels = cols * (
                        stats.fullRows * pixelsPerFullCol +
                        stats.halfRowCount * pixelsPerHalf
                    )
                    // Every wall that isn't empty needs at least one port.
                    maxOf(ceil(totalPixels.toDouble() / maxPixelsPerPort).toInt(), 1)
                }
            }
        }

    val portsNeeded: Double?
        get() {
            if (isEmpty || isProjector) return null
            // At least one port is kept even when the canvas window covers no rows, before the
            // redundancy factor is applied.
            val basePorts = basePrimaryPorts ?: return null
            // Processor redundancy doubles ports here only for Helios; for other processors it is
            // handled in the processor count.

            // Megapixel Helios doubles its ports for either redundancy option.
            if (processorType == ProcessorType.MEGAPIXEL_HELIOS) {
                // Either redundancy flag doubles Helios ports, and both together still only double
                // them.
                val hasDualFiber = redundancy || processorRedundancy
                return basePorts.toDouble() * (if (hasDualFiber) 2.0 else 1.0)
            }

            return if (processorType.isCoex) {
                when (mxRedundancyMode) {
                    MXRedundancyMode.NONE -> basePorts.toDouble()
                    // Split and sequential backups each mirror the primaries.
                    MXRedundancyMode.SPLIT,
                    MXRedundancyMode.SEQUENTIAL -> basePorts.toDouble() * 2.0
                    // Custom: one backup per valid pair, at most one per primary.
                    MXRedundancyMode.CUSTOM -> basePorts.toDouble() + minOf(basePorts, getValidCustomBackups().size).toDouble()
                }
            } else if (processorType.usesXDBoxes) {
                if (redundancy && cdRedundancy) basePorts.toDouble() * 2.0
                else if (redundancy && !cdRedundancy) {
                    // Main redundancy alone adds at most 10 backup ports, so 26 primaries give 36.
                    val total = basePorts + minOf(basePorts, 10)
                    total.toDouble()
                } else if (!redundancy && cdRedundancy) {
                    // CD redundancy alone adds one port for each primary past the 20th, so 26
                    // primaries give 32; both flags together double them to 52.
                    val primariesPast20 = max(basePorts - 20, 0)
                    val total = basePorts + primariesPast20
                    total.toDouble()
                } else basePorts.toDouble()
            } else {
                if (redundancy) basePorts.toDouble() * 2.0 else basePorts.toDouble()
            }
        }

    // MARK: - Computed properties

    // ── XD Box count ───────────────────────────────────────────────────────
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
                    // A total of zero becomes null rather than 0.
                }.takeIf { it > 0 }
            }
            // Outside XD boxes, redundancy mirrors every box.
            if (redundancy) return mirroredAllBoxes(procCount, base, portsPerBox).takeIf { it > 0 }
            return kotlin.math.ceil(base.toDouble() / portsPerBox).toInt().takeIf { it > 0 }
        }

    // Port count from the user's signal wiring. With processor redundancy on
    // processors that share cables, only the assignments on the first half of the
    // processors count; with port redundancy the count doubles.
    /** Port count derived from the signal wiring, or null when there is no wiring. */
    val portsFromWiring: Double?
        get() {
            if (isEmpty) return null
            val wiring = signalWiring ?: return null
            if (wiring.assignments.isEmpty()) return null
            val usesSharedCables = processorType.usesDistributionBoxes || processorType.usesHeliosSwitches
            // With processor redundancy on shared cables, only the first half of the processors count.
            val effectiveWiring = if (processorRedundancy && usesSharedCables) {
                // The first half of the standalone processors are treated as the primaries; the count
                // includes extra processors, so 4 gives 2.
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

    // Distribution-box count from the wiring: distinct (processor, XD section)
    // pairs used on the base processors.
    /** Number of distribution boxes counted from the actual port assignments.
        Returns null if no wiring exists. */
    val xdBoxesFromWiring: Int?
        get() {
            if (!processorType.usesDistributionBoxes) return null
            val wiring = signalWiring ?: return null
            if (wiring.assignments.isEmpty()) return null
            // Unlike the wiring port count, this keeps assignments on base processors only, so
            // extra and redundant processors are excluded.
            // With no base count, only processor 0 is considered.
            val count = baseProcessorCount ?: 1
            val filtered = wiring.assignments.filter { it.portID.processorIndex < count }
            // Each distinct processor/section pair counts as one box. Sections A and B on
            // processor 0 plus A on processor 1 give 3.
            val unique = filtered.map { "${it.portID.processorIndex}-${it.portID.xdSection.rawValue}" }.toSet()
            return if (unique.isEmpty()) null else unique.size
        }

    // ── Processor count ────────────────────────────────────────────────────
    //
    // Processors needed to hold the canvas, without redundancy or extras: the
    // largest split by total pixels, ports, raster width and raster height.
    /** Base processor count before extra processors and the processor redundancy multiplier
        applied in [processorsNeededAlone]. */
    val baseProcessorCount: Int?
        get() {
            if (isEmpty) return null
            val pixels    = totalPixels
            val portNeed  = portsNeeded ?: 0.0
            // Each limit yields its own processor count, and the largest one wins. A 4096px-wide
            // canvas with a 3840px limit needs 2.
            // Each limit gives its own processor count, and the largest one wins; 1.2 times the pixel
            // budget gives 2.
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

    // True when the canvas needs more than one processor.
    /** True when this wall needs more than one processor. */
    val exceedsProcessorCapacity: Boolean
        get() = (baseProcessorCount ?: 1) > 1

    // Human-readable list of the limits that split this wall across multiple
    // processors. Null when the canvas fits one processor or no listed limit
    // is breached.
    /** Plain-English reason this screen is split across processors, e.g.
        "85 ports > 40 port limit · 4096px wide > 3840px raster limit".
        Returns null when no split is needed. */
    val processorSplitReason: String?
        get() {
            val base = baseProcessorCount ?: return null
            // Reasons are listed only when the wall needs more than one processor.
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
            // This check uses the full wall's pixel width, not the effective canvas width used in
            // the split.
            if (pixelWidth > processorType.maxPixelWidth) {
                reasons += "${pixelWidth}px wide > ${processorType.maxPixelWidth}px raster limit"
            }
            if (pixelHeight > processorType.maxPixelHeight) {
                reasons += "${pixelHeight}px tall > ${processorType.maxPixelHeight}px raster limit"
            }
            return if (reasons.isEmpty()) null else reasons.joinToString(" · ")
        }

    // Splits the ports evenly across processors; each processor's share needs
    // its boxes twice (mirrored).
    private fun mirroredAllBoxes(procCount: Int, base: Int, portsPerBox: Int): Int {
        var total = 0
        // With procCount zero or negative the loop never runs and the result is 0.
        for (i in 0 until procCount) {
            // Integer floor split: share i is floor((i+1)*base/procCount) minus
            // floor(i*base/procCount), so the shares differ by at most one and sum back to exactly
            // base. Example: base 10 over 3 processors gives 3, 3, 4. The product (i+1)*base must
            // fit in an Int.
            val procPorts = ((i + 1) * base / procCount) - (i * base / procCount)
            // Boxes are rounded up per processor, not for the total, so the count can exceed twice
            // ceil(base/portsPerBox). Example: base 8, 3 processors, 4 ports per box gives shares
            // 2, 3, 3, so 1+1+1 boxes, doubled to 6, against 4 for the undivided total. A share of
            // zero, which happens when base is smaller than procCount, adds no boxes.
            // Each processor rounds its own box count up, so boxes are not shared between
            // processors; the count then doubles under redundancy.
            if (procPorts > 0) total += ceil(procPorts.toDouble() / portsPerBox).toInt() * 2
        }
        return total
    }

    val totalPanels: Int get() = widthPanels * heightRows
    // Read-only view of roundedCorners with no backing field, so it is never serialized
    // separately.
    val isRoundedScreen: Boolean get() = roundedCorners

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

    // This type is not marked @Serializable and no ScreenWall property holds it, so it never
    // appears in a wall's encoded form.
    data class CanvasLogicalRowStats(
        val fullRows: Int,
        val halfRowCount: Int,
        val pixelHeight: Int
    )
}

// The product's pixel and millimetre sizes under the names aspectRatio and fixtureAspectRatio use.
private val ProductType.panelWidthPx: Int get() = pixelsWide
private val ProductType.panelHeightPx: Int get() = pixelsTall
private val ProductType.panelWidthMm: Int get() = panelWidthMM.toInt()
private val ProductType.panelHeightMm: Int get() = panelHeightMM.toInt()
