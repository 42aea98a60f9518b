package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one orphans saved values. Defaults fill in
 * any field missing from older data.
 */
@Serializable
data class ScreenWall(
    // ── Layout ────────────────────────────────────────────────────────────
    // Width in panel columns and height in rows; the first and/or last row
    // can be a half-height row.
    var widthPanels: Int = 0,
    var heightRows:  Int = 0,
    var firstRowHalf: Boolean = false,   // true = row 0 is a half-height panel
    var lastRowHalf:  Boolean = false,   // true = last row is a half-height panel

    // ── Panel product ─────────────────────────────────────────────────────
    /** Active product type for this wall (PROJECTOR means the wall is a blend/mapping wall). */
    var product:       ProductType              = ProductType.CUSTOM,
    /** User-defined product dimensions/specs; meaningful only when [product] == [ProductType.CUSTOM]. */
    var customSpec:    CustomProduct?           = null,

    // ── Official catalog product ──────────────────────────────────────────
    /** When set, this wall's product was picked from the official catalog. */
    var catalogProductId: String? = null,
    /** Per-wall spec overrides (watts, weight) applied on top of a built-in product's defaults. */
    var catalogSpecOverride: CustomProduct? = null,

    // ── Projector spec ────────────────────────────────────────────────────
    /** Set when [product] == [ProductType.PROJECTOR]. */
    var projectorSpec: ProjectorSpec?           = null,

    // ── Appearance & metadata ────────────────────────────────────────────
    var redundancy:    Boolean                  = false,
    // When true, the wall needs an extra CD for redundancy.
    var cdRedundancy: Boolean = false,
    // When true, the wall needs an extra processor for redundancy.
    var processorRedundancy: Boolean = false,
    /** Per-wall brightness as a percent (0.0–100.0). */
    var brightnessPercent: Double = 56.0,
    var rigging:       RiggingMethod            = RiggingMethod.values()[0],
    var colorIndex:    Int                      = 0,

    // ── Group mirror/unified fields ───────────────────────────────────────
    var groupMirrorMode:     Boolean = false,
    var groupUnifiedMode:    Boolean = false,
    // Anchor cell of this wall inside the unified group canvas grid.
    var groupPanelCol:       Int     = 0,
    var groupPanelRow:       Int     = 0,

    // ── Previz / 3D placement ─────────────────────────────────────────────
    var producerPanelCol:        Int          = 0,
    var producerPanelRow:        Int          = 0,
    var producerPositionInitialized: Boolean  = false,
    var previzOrientation:      PrevizOrientation = PrevizOrientation.values()[0],
    var groupCanvasY:           Int  = 0,   // Y position of the group canvas

    // ── Canvas column split ───────────────────────────────────────────────
    var canvasSplitCol:        Int?           = null,
    var processorSplitCols:    MutableList<Int>? = null,
    /** Offset of the split region's origin within this wall. */
    var canvasSplitOffsetX:    Int            = 0,
    var canvasSplitOffsetY:    Int            = 0,
    /** Group split position in canvas pixels; null when unset. */
    var groupSplitPx:          Int?           = null,
    /** Content scaling mode for the split region. */
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.values()[0],
    /** Active processor channel rows in the split sub-grid. */
    var canvasSplitRows:       Int            = 0,
    /** Vertical spacing in canvas pixels between split rows. */
    var canvasRowSpacingY:     Int            = 0,
    /** Active processor channel columns in the split sub-grid. */
    var canvasSplitCols:       Int            = 0,
    /** Horizontal spacing in canvas pixels between split columns. */
    var canvasColSpacingX:     Int            = 0,

    // ── Extra processors ─────────────────────────────────────────────────
    var extraProcessors:       Int            = 0,

    // ── Per-wall power standard override ──────────────────────────────────
    /** Per-wall override of the project's power standard. Null = inherit the project setting. */
    var screenPowerStandard: PowerStandard? = null,

    // ── Manual split-canvas size ──────────────────────────────────────────
    // Manual override of the split canvas pixel size; null uses the derived size.
    var manualCanvasWidth:  Int?   = null,
    var manualCanvasHeight: Int?   = null,
    // Translation of the overridden canvas relative to the wall's left/top
    // edges.
    var manualCanvasOffsetX: Int   = 0,
    var manualCanvasOffsetY: Int   = 0,

    // ── Signal wiring diagram ─────────────────────────────────────────────
    /** Full signal wiring diagram document. */
    var signalWiring: SignalWiringData? = null,

    // ── Power wiring diagram ──────────────────────────────────────────────
    /** Full power wiring diagram document. */
    var powerWiring: PowerWiringData? = null,

    // ── Overlay image placements ──────────────────────────────────────────
    /** Pill overlay offset as a fraction of wall width/height. */
    var pillOffsetFX:    Double         = 0.0,
    var pillOffsetFY:    Double         = 0.0,

    /** Logo overlay offset as a fraction of wall width/height. */
    var logoOffsetFX:    Double         = 0.0,
    var logoOffsetFY:    Double         = 0.0,

    /** SMPTE overlay offset as a fraction of wall width/height. */
    var smpteOffsetFX:   Double         = 0.0,
    var smpteOffsetFY:   Double         = 0.0,

    /** Overlay scale multipliers. */
    var pillScale:       Double         = 0.0,
    var logoScale:       Double         = 0.0,
    var smpteScale:      Double         = 0.0,

) {
    // ── Fractional height ─────────────────────────────────────────────────

    val heightPanels: Double   get() = heightRows - (if (firstRowHalf) 0.5 else 0.0) - (if (lastRowHalf) 0.5 else 0.0)
    // Requiring rows keeps a half-row flag left on an empty wall from being treated as a real half
    // row.
    val hasFirstHalfRow: Boolean get() = firstRowHalf && heightRows > 0
    val hasLastHalfRow: Boolean  get() = lastRowHalf && heightRows > 0

    // ── Corner tile row companions ────────────────────────────────────────

    /** True when this column needs a companion row above (corner tiles at TL or TR in the top row).
     *  GRAPHITE_HALF screens never get companion rows. */
    fun hasTopCompanion(col: Int): Boolean {
        if (isEmpty() || product == ProductType.GRAPHITE_HALF) return false
        // A half-height first row already fills the corner, so a companion row would double it.
        if (hasFirstHalfRow) return false  // row 0 is a short panel; no corner companion
        // A corner affects the first two and last two columns, not just the edge column. With
        // widthPanels = 10 these are columns 0–1 and 8–9. On walls 3 or fewer wide, the left and
        // right ranges overlap.
        val atCol0 = col <= 1
        val lastCol = widthPanels - 1
        val atLast = col >= lastCol - 1
        val corners = getActiveCornerTiles()
        val triangles = getActiveTriangleTiles()
        return (atCol0 && (corners.contains(CornerPosition.TL) || triangles.contains(TrianglePosition.TL))) ||
               (atLast && (corners.contains(CornerPosition.TR) || triangles.contains(TrianglePosition.TR)))
    }

    /** True when this column needs a companion row below (corner tiles at BL or BR in the bottom row).
     *  GRAPHITE_HALF screens never get companion rows. */
    fun hasBottomCompanion(col: Int): Boolean {
        if (isEmpty() || product == ProductType.GRAPHITE_HALF) return false
        // Same rule as the top: a half-height last row leaves no room for a bottom companion.
        if (hasLastHalfRow) return false
        val atCol0 = col <= 1
        val lastCol = widthPanels - 1
        val atLast = col >= lastCol - 1
        val corners = getActiveCornerTiles()
        val triangles = getActiveTriangleTiles()
        return (atCol0 && (corners.contains(CornerPosition.BL) || triangles.contains(TrianglePosition.BL))) ||
               (atLast && (corners.contains(CornerPosition.BR) || triangles.contains(TrianglePosition.BR)))
    }

    /** Total visual rows for this column including corner companion rows. */
    fun visualRowCount(col: Int): Int =
        heightRows + (if (hasTopCompanion(col)) 1 else 0) + (if (hasBottomCompanion(col)) 1 else 0)

    /** True when [visualRow] is a companion row: right after the top row, or right before the bottom row. */
    fun isCompanionRow(visualRow: Int, col: Int): Boolean {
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
    fun logicalRow(visualRow: Int, col: Int): Int? {
        if (isCompanionRow(visualRow, col)) return null
        var offset = 0
        // Each companion row before visualRow shifts the mapping down by one. In the 4-row,
        // two-companion case, visual rows 0, 2, 3 and 5 map to logical rows 0, 1, 2 and 3.
        for (vr in 0 until visualRow) {
            if (isCompanionRow(vr, col)) offset++
        }
        return visualRow - offset
    }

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
        val lastRow = heightRows - 1
        val corners = getActiveCornerTiles()
        val triangles = getActiveTriangleTiles()
        if (row == 0 && atCol0 && (corners.contains(CornerPosition.TL) || triangles.contains(TrianglePosition.TL))) return true
        if (row == lastRow && atCol0 && (corners.contains(CornerPosition.BL) || triangles.contains(TrianglePosition.BL))) return true
        if (row == 0 && atLast && (corners.contains(CornerPosition.TR) || triangles.contains(TrianglePosition.TR))) return true
        if (row == lastRow && atLast && (corners.contains(CornerPosition.BR) || triangles.contains(TrianglePosition.BR))) return true
        return false
    }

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

    // ── Panel product derived properties ──────────────────────────────────
    val pixelsWide: Int get() = when (product) {
        // A CUSTOM wall with no customSpec falls back to a 192 × 192 px, 500 × 500 mm panel.
        ProductType.CUSTOM    -> customSpec?.pixelsWide ?: 192
        // A projector without a spec is treated as 1920 × 1080.
        ProductType.PROJECTOR -> projectorSpec?.resolution?.pixelsWide ?: 1920
        else                  -> product.pixelsWide
    }
    val pixelsTall: Int get() = when (product) {
        ProductType.CUSTOM    -> customSpec?.pixelsTall ?: 192
        ProductType.PROJECTOR -> projectorSpec?.resolution?.pixelsTall ?: 1080
        else                  -> product.pixelsTall
    }
    val panelAspect: Double get() = when (product) {
        ProductType.CUSTOM    -> customSpec?.panelAspect ?: 1.0
        ProductType.PROJECTOR -> {
            val spec = projectorSpec ?: ProjectorSpec()
            val w = spec.resolution.pixelsWide.toDouble(); val h = spec.resolution.pixelsTall.toDouble()
            // The aspect is height over width, so 1920 × 1080 gives 0.5625.
            if (w > 0.0) h / w else 1.0
        }
        else                  -> product.panelAspect
    }
    val panelWidthMM: Double get() = when (product) {
        ProductType.CUSTOM    -> customSpec?.panelWidthMM ?: 500.0
        // Projector walls have no physical panel size, so every mm, ft and m getter returns 0 for
        // them.
        ProductType.PROJECTOR -> 0.0
        else                  -> product.panelWidthMM
    }
    val panelHeightMM: Double get() = when (product) {
        ProductType.CUSTOM    -> customSpec?.panelHeightMM ?: 500.0
        ProductType.PROJECTOR -> 0.0
        else                  -> product.panelHeightMM
    }
    // Imperial getters (feet)
    val panelWidthFt: Double   get() = panelWidthMM   / 304.8
    // 304.8 mm per foot, so a 500 mm panel is about 1.64 ft.
    val panelHeightFt: Double  get() = panelHeightMM  / 304.8
    // Metric convenience getters (metres)
    val panelWidthM: Double    get() = panelWidthMM   / 1000.0
    val panelHeightM: Double   get() = panelHeightMM  / 1000.0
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

}
