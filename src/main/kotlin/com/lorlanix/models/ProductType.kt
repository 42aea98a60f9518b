package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * Built-in LED panel products with their per-panel specs. [rawValue] is the gear-list and
 * inventory name of the panel, so a product's panels, its template (PER_PRODUCT_PANEL) and its
 * stock row all share one name. Weights are in pounds per panel.
 *
 * CUSTOM and PROJECTOR take their real specs from the wall's customSpec / projectorSpec; the
 * values given here are only the fallbacks that ScreenWall uses when no spec is set.
 */
@Serializable
enum class ProductType(
    val rawValue: String,
    val shortName: String,
    val pixelsWide: Int,
    val pixelsTall: Int,
    val panelWidthMM: Double,
    val panelHeightMM: Double,
    val wattsPerPanel: Double,
    val weightPerFullTile: Double,
    val maxNits: Int
) {
    GRAPHITE            ("ROE GP 2.6mm LED Tile (FULL)",  "GP2.6",        192, 384,  500.0, 1000.0, 320.0, 20.9, 1500),
    GRAPHITE_HALF       ("ROE GP 2.6mm LED Tile (HALF)",  "GP2.6 Half",   192, 192,  500.0,  500.0, 160.0, 10.5, 1500),
    GP_CORNER           ("ROE GP 2.6mm LED Corner Tile",  "GP2.6 Corner", 192, 192,  500.0,  500.0, 160.0, 15.4, 1500),
    BLACK_ONYX          ("ROE BO3 3.47mm LED Tile",       "BO3",          144, 144,  500.0,  500.0, 170.0, 17.6, 1500),
    ROE_BO2             ("ROE BO2 2.84mm LED Tile",       "BO2",          176, 176,  500.0,  500.0, 160.0, 17.6, 1500),
    CARBON3             ("ROE CB3 3.75mm LED Tile",       "CB3",          160, 320,  600.0, 1200.0, 540.0, 28.7, 5000),
    ROE_CARBON5         ("ROE Carbon 5mm LED Tile",       "CB5",          104, 208,  600.0, 1200.0, 500.0, 26.5, 5000),
    ROE_CARBON8         ("ROE Carbon 8mm LED Tile",       "CB8",           72, 144,  600.0, 1200.0, 430.0, 24.3, 5000),
    ABSEN_PL25          ("Absen PL 2.5 Tiles",            "PL2.5",        200, 200,  500.0,  500.0, 180.0, 16.5, 1500),
    ROE_DIAMOND39       ("ROE Diamond 3.9mm LED Tile",    "DM3.9",        128, 128,  500.0,  500.0, 150.0, 17.2, 1500),
    ROE_DIAMOND26       ("ROE Diamond 2.6mm LED Tile",    "DM2.6",        192, 192,  500.0,  500.0, 180.0, 17.2, 1500),
    ROE_BLACK_PEARL3    ("ROE Black Pearl 3mm LED Tile",  "BP3",          144, 144,  500.0,  500.0, 170.0, 20.6, 1500),
    ROE_BLACK_PEARL2_V2 ("ROE Black Pearl 2 V2 LED Tile", "BP2 V2",       176, 176,  500.0,  500.0, 190.0, 20.6, 1500),
    CUSTOM              ("Custom LED Tile",               "Custom",       192, 192,  500.0,  500.0,   0.0,  0.0,    0),
    PROJECTOR           ("Projector",                     "Proj",        1920, 1080,   0.0,    0.0,   0.0,  0.0,    0);

    /**
     * The product that the half-height rows of this product's walls are built from. Graphite
     * half rows are GRAPHITE_HALF tiles; null means half rows add no tiles of their own.
     */
    val halfHeightProduct: ProductType? get() = if (this == GRAPHITE) GRAPHITE_HALF else null

    /** Weight of one half-height tile: the half-height product's panel, else half a full one. */
    val weightPerHalfTile: Double get() = halfHeightProduct?.weightPerFullTile ?: (weightPerFullTile / 2)

    /** Height over width, 2.0 for a 500×1000 mm panel; 1.0 when a side is zero. */
    val panelAspect: Double get() =
        if (panelHeightMM > 0 && panelWidthMM > 0) panelHeightMM / panelWidthMM else 1.0

    val pixelDescription: String get() = "${pixelsWide}×${pixelsTall}px/panel"

    /** Same form as [CustomProduct.sizeString]: millimetres, or inches at 25.4 mm each. */
    fun panelSizeString(useMetric: Boolean): String =
        if (useMetric) "${panelWidthMM.rounded1}mm × ${panelHeightMM.rounded1}mm"
        else "${(panelWidthMM / 25.4).rounded1}\" × ${(panelHeightMM / 25.4).rounded1}\""

    companion object {
        /** Products with fixed catalogue specs: every entry except CUSTOM and PROJECTOR. */
        val builtinCases: List<ProductType> get() = entries.filter { it != CUSTOM && it != PROJECTOR }
    }
}
