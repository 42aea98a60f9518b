package com.lorlanix.persistence

import com.lorlanix.models.ByteArrayBase64Serializer
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.GearOverride
import com.lorlanix.models.GearTemplate
import com.lorlanix.models.LogoEntry
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SummaryBreakoutAssignment
import com.lorlanix.models.UuidSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Top-level saved project. Every field has a default, so keys missing
 * from a file decode to those defaults.
 */
@Serializable
data class ProjectData(
    val projectName: String = "",
    val walls: List<ScreenWall> = emptyList(),
    /** Optional; omitted from the output when null. */
    val brightnessPercent: Double? = null,
    /** Logo image bytes, stored as Base64. */
    @Serializable(with = ByteArrayBase64Serializer::class)
    val logoImageData: ByteArray? = null,

    /** Logos uploaded by the user. */
    val logos: List<LogoEntry>? = null,
    /** ID of the currently selected logo. */
    @Serializable(with = UuidSerializer::class)
    val selectedLogoID: UUID? = null,
    /** User choice for the Summary PDF layout. */
    val summaryPDFVersion: Int? = null,
    /** User choice for the Media Guide PDF layout. */
    val mediaGuideVersion: Int? = null,

    /** Records added by hand to the equipment list. */
    val manualAdditions: List<ManualAddition>? = null,
    /** Per-item gear overrides, keyed by item id. */
    val gearOverrides: Map<String, GearOverride>? = null,
    /** Reusable gear specs. */
    val gearTemplates: List<GearTemplate>? = null,

    // Viewport overlay visibility; null when the key is absent.
    val overlayShowTitles: Boolean? = null,
    val overlayShowLogo: Boolean? = null,
    // Stored under the key "overlayShowSX40".
    @SerialName("overlayShowSX40")
    val overlayShowProcessorZones: Boolean? = null,
    val overlayShowCoords: Boolean? = null,
    val overlayShowLabels: Boolean? = null,
    val overlayShowGuides: Boolean? = null,
    val overlayShowSmpte: Boolean? = null,

    /** Gear overrides per screen unit: unit key, then item name. */
    val perScreenOverrides: Map<String, Map<String, GearOverride>>? = null,
    val producerShowGapSpacing: Boolean? = null,
    // Summary PDF: the breakout the export is for, the per-screen gear list switch, the breakout
    // names and which breakout each screen unit belongs to.
    val summaryExportForBreakout: String? = null,
    val summaryGearListByScreen: Boolean? = null,
    val summaryBreakouts: List<String>? = null,
    val summaryBreakoutAssignments: List<SummaryBreakoutAssignment>? = null,
    val customProducts: List<CustomProduct>? = null,
    /** Hand-edited processor plans. */
    val processorConfigs: List<ProcessorConfig>? = null,
    // Live monitor: processor addresses, the addresses grouped into stacks, and the event log.
    val liveMonitorIps: List<String>? = null,
    val liveMonitorStacks: List<List<String>>? = null,
    val liveMonitorLog: List<String>? = null,
    /** 0 (the value when the key is missing) marks a file written before versioning began. */
    val schemaVersion: Int = 0,
) {
    // Equality and hash use only the project name and the walls.
    override fun equals(other: Any?): Boolean {
        // The same instance is equal without comparing any field.
        if (this === other) return true
        // Null and objects of any other type are never equal to a project.
        if (other !is ProjectData) return false
        // Only the name and walls are compared, so two projects that differ just in brightness,
        // logos, PDF versions, overrides or overlay flags are equal, and the logo bytes never take
        // part in the check.
        return projectName == other.projectName && walls == other.walls
    }

    override fun hashCode(): Int {
        // Built from the same two fields as equals, so equal projects always share a hash; Int
        // overflow in the multiply and add just wraps around.
        return 31 * projectName.hashCode() + walls.hashCode()
    }
}
