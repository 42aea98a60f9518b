package com.lorlanix.models

import java.util.UUID
import kotlin.math.ceil
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Projectors ────────────────────────────────────────────────────────────────

/**
 * Projector output resolutions. Each serializes as its display text. The gear list knows two
 * projector kinds: everything up to WQHD is an "HD Projector", UHD and DCI 4K are "4K Projector".
 */
@Serializable
enum class ProjectorResolution(
    val rawValue: String,
    val shortName: String,
    val pixelsWide: Int,
    val pixelsTall: Int
) {
    @SerialName("720p (1280×720)")     P720("720p (1280×720)", "720p", 1280, 720),
    @SerialName("HD (1920×1080)")      HD("HD (1920×1080)", "HD", 1920, 1080),
    @SerialName("WXGA (1280×800)")     WXGA("WXGA (1280×800)", "WXGA", 1280, 800),
    @SerialName("WUXGA (1920×1200)")   WUXGA("WUXGA (1920×1200)", "WUXGA", 1920, 1200),
    @SerialName("WQHD (2560×1440)")    WQHD("WQHD (2560×1440)", "WQHD", 2560, 1440),
    @SerialName("4K UHD (3840×2160)")  UHD_4K("4K UHD (3840×2160)", "4K", 3840, 2160),
    @SerialName("DCI 4K (4096×2160)")  DCI_4K("DCI 4K (4096×2160)", "DCI 4K", 4096, 2160);

    /** The gear list item a projector of this resolution counts toward. */
    val gearListName: String get() = if (pixelsWide >= 3840) "4K Projector" else "HD Projector"
}

/**
 * The projector of a projector wall. Neighbouring images overlap by the blend widths, in pixels,
 * so each seam loses one overlap.
 */
@Serializable
data class ProjectorSpec(
    val resolution: ProjectorResolution = ProjectorResolution.HD,
    val blendOverlapPx: Int = 0,
    val blendOverlapVerticalPx: Int = 0
)

// ── Catalog ───────────────────────────────────────────────────────────────────

/** A product of the official catalog: its id (what [ScreenWall.catalogProductId] holds) and specs. */
@Serializable
data class CatalogProduct(
    val id: String,
    val spec: CustomProduct
)

/**
 * A gear rule a catalog product brings along. [category] is a gear category's display name and
 * [quantityMode] one of "Per Panel", "Per Row", "Per Column", "Per Screen", "Per Kilowatt" or
 * "Fixed"; [rate] scales the counted quantity.
 */
@Serializable
data class CatalogGearRule(
    val name: String,
    val category: String,
    val quantityMode: String,
    val rate: Double,
    val spare: Int = 0,
    val notes: String = ""
)

// ── Logos and inventory ───────────────────────────────────────────────────────

/** A logo image of the project (PNG or JPEG bytes, stored as Base64). */
@Serializable
class LogoEntry(
    @Serializable(with = UuidSerializer::class)
    val id: UUID = UUID.randomUUID(),
    val name: String,
    @Serializable(with = ByteArrayBase64Serializer::class)
    val imageData: ByteArray
)

/** One inventory row: stock on hand, gear category display name, notes and items per case. */
data class InventoryEntry(
    val inStock: Int,
    val category: String,
    val notes: String,
    val cases: Int
)

/** A client's inventory, keyed by item name. */
data class ClientInventory(
    val items: Map<String, InventoryEntry>
)

// ── Processors ────────────────────────────────────────────────────────────────

/**
 * Processor groups that share one set of processors. Their ports and canvas pixels are added up
 * and sized together, though never to fewer units than the largest group needs on its own;
 * processor redundancy on the first wall doubles the result.
 */
data class ProcessorPool(
    val poolID: UUID,
    val groups: List<ProcessorGroup>
) {
    val unitsNeeded: Int
        get() {
            val primary = groups.firstOrNull()?.walls?.firstOrNull() ?: return 0
            val proc = primary.processorType
            val ports = groups.sumOf { it.combinedPortsFromWiring ?: it.combinedPorts }
            val pixels = groups.sumOf { it.canvasTotalPixels.toDouble() }
            val shared = maxOf(1, ceil(ports / proc.portsPerUnit).toInt(), ceil(pixels / proc.maxTotalPixels).toInt())
            val largest = groups.maxOf { it.baseProcessorCount }
            val rMult = if (primary.processorRedundancy) 2 else 1
            return maxOf(shared, largest) * rMult
        }
}

/** Where the user placed a screen on a processor's raster, in unit-local pixels. */
@Serializable
data class SavedScreenPosition(
    val x: Int,
    val y: Int
)

/**
 * The user's settings for one processor unit, found by its group key and its index in the group:
 * a display number overriding the automatic one, the unit it clones ("groupKey#localIndex"), the
 * wall ids planned onto it by hand, and saved screen positions keyed by wall id.
 */
@Serializable
data class ProcessorConfig(
    val groupKey: String,
    val localIndex: Int,
    val displayNumber: Double? = null,
    val cloneParentKey: String? = null,
    val includedScreens: List<String> = emptyList(),
    val screenPositions: Map<String, SavedScreenPosition> = emptyMap()
) {
    fun positionOf(wallId: String): SavedScreenPosition? = screenPositions[wallId]
}

// ── Summary ───────────────────────────────────────────────────────────────────

/** The summary breakout ([value], by name) that the screen unit [key] belongs to. */
@Serializable
data class SummaryBreakoutAssignment(
    val key: String,
    val value: String
)
