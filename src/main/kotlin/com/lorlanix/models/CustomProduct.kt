package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

// ── Custom Panel Product ──────────────────────────────────────────────────────

@Serializable
data class CustomProduct(
    @Serializable(with = UuidSerializer::class)
    val id: UUID = UUID.randomUUID(),
    val name: String = "",
    val manufacturer: String = "",
    val pixelsWide: Int = 192,
    val pixelsTall: Int = 192,
    val panelWidthMM: Double = 500.0,
    val panelHeightMM: Double = 500.0,
    val wattsPerPanel: Double = 0.0,
    val weightLbs: Double = 0.0,
    val maxNits: Int = 0,
    val addToInventory: Boolean = false,
    /** Gear rules of a catalog product, turned into gear rows for every wall using it. */
    val gearRules: List<CatalogGearRule>? = null,
    val targetInventoryID: String = "GENERIC"
) {
    /**
     * Height over width, so a 500×1000 mm (wide × tall) panel gives 2.0; falls back to 1.0 when
     * either side is zero or negative to avoid dividing by zero.
     */
    val panelAspect: Double get() =
        if (panelHeightMM > 0 && panelWidthMM > 0) panelHeightMM / panelWidthMM else 1.0

    /**
     * 304.8 mm per foot, so the default 500 mm panel is about 1.64 ft.
     */
    val panelWidthFt: Double get() = panelWidthMM / 304.8
    val panelHeightFt: Double get() = panelHeightMM / 304.8
    val panelWidthM: Double get() = panelWidthMM / 1000.0
    val panelHeightM: Double get() = panelHeightMM / 1000.0

    /**
     * A blank manufacturer yields the bare name with no leading space.
     */
    val displayName: String get() =
        if (manufacturer.isEmpty()) name else "$manufacturer $name"

    /**
     * The bare name for tight layouts and gear notes; the manufacturer when no name is set.
     */
    val shortDisplayName: String get() = name.ifEmpty { manufacturer }

    val pixelDescription: String get() = "${pixelsWide}×${pixelsTall}px/panel"

    fun sizeString(useMetric: Boolean): String {
        // Imperial output uses inches (25.4 mm each), not the feet properties; 500 mm shows as
        // about 19.7".
        return if (useMetric)
            "${panelWidthMM.rounded1}mm × ${panelHeightMM.rounded1}mm"
        else
            "${(panelWidthMM / 25.4).rounded1}\" × ${(panelHeightMM / 25.4).rounded1}\""
    }
}
