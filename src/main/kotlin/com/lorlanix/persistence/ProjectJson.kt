package com.lorlanix.persistence

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.SummaryBreakoutAssignment
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys lets files that carry fields this model lacks still load. encodeDefaults
 * writes every field, including those left at their default values, so the saved file is complete.
 * isLenient accepts relaxed JSON, such as unquoted strings, that hand-edited or older files may
 * contain.
 */
val projectJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    isLenient = true
}

/**
 * Encode a project and rewrite enum values to their legacy on-disk form
 * (ordinals / display strings); [migrateProjectJson] reverses this on load.
 */
fun encodeProject(data: ProjectData): ByteArray =
    projectJson.encodeToString(data)
        .replace("\"wiringRoutingMode\":\"tlColMajor\"", "\"wiringRoutingMode\":0")
        .replace("\"wiringRoutingMode\":\"tlRowMajor\"", "\"wiringRoutingMode\":1")
        .replace("\"wiringRoutingMode\":\"trColMajor\"", "\"wiringRoutingMode\":2")
        .replace("\"wiringRoutingMode\":\"trRowMajor\"", "\"wiringRoutingMode\":3")
        .replace("\"wiringRoutingMode\":\"blColMajor\"", "\"wiringRoutingMode\":4")
        .replace("\"wiringRoutingMode\":\"blRowMajor\"", "\"wiringRoutingMode\":5")
        .replace("\"wiringRoutingMode\":\"brColMajor\"", "\"wiringRoutingMode\":6")
        .replace("\"wiringRoutingMode\":\"brRowMajor\"", "\"wiringRoutingMode\":7")
        .replace("\"powerWattFormula\":\"fullWhite\"", "\"powerWattFormula\":\"Max (Full White)\"")
        .replace("\"powerWattFormula\":\"atBrightness\"", "\"powerWattFormula\":\"adjusted\"")
        .replace("\"screenPowerStandard\":\"EU16_1P\"", "\"screenPowerStandard\":\"EU16 230V Single Phase\"")
        .replace("\"screenPowerStandard\":\"EU32_1P\"", "\"screenPowerStandard\":\"EU32 230V Single Phase\"")
        .replace("\"screenPowerStandard\":\"USA\"", "\"screenPowerStandard\":\"USA 208V\"")
        .replace("\"screenPowerStandard\":\"EU16\"", "\"screenPowerStandard\":\"EU16 230V\"")
        .replace("\"screenPowerStandard\":\"EU32\"", "\"screenPowerStandard\":\"EU32 230V\"")
        .replace("\"screenPowerStandard\":\"USA1P\"", "\"screenPowerStandard\":\"USA 120V\"")
        .encodeToByteArray()

/**
 * Bytes are decoded as UTF-8. Malformed sequences are replaced rather than thrown, so a corrupt
 * file fails in JSON parsing and yields null.
 */
fun decodeProject(bytes: ByteArray): ProjectData? = decodeProject(bytes.decodeToString())

/**
 * Decode a project, normalising legacy JSON encodings and migrating older schemas up to
 * [ProjectData.schemaVersion]. Returns null on any parse failure.
 */
fun decodeProject(json: String): ProjectData? = runCatching {
    // The raw text is rewritten before decoding, so legacy ordinals and display strings never
    // reach the enum deserializers, which would reject them. The migration regexes allow
    // whitespace after the colon, so pretty-printed files are also normalised, even though
    // encodeProject writes none.
    projectJson.decodeFromString<ProjectData>(migrateProjectJson(json))
}.onFailure { e ->
    // Log the exception type and the first 300 chars of its message.
    println("[LorlaNix] decodeProject FAILED: ${e::class.simpleName}: ${e.message?.take(300)}")
}.getOrNull()?.let { data ->
    migrateLoadedProject(data)
}

/** Like [decodeProject], but throws on parse failure. */
fun decodeProjectOrThrow(json: String): ProjectData =
    migrateLoadedProject(projectJson.decodeFromString(migrateProjectJson(json)))

/** Apply forward migrations on the decoded object. */
private fun migrateLoadedProject(data: ProjectData): ProjectData {
    // A schemaVersion of 1 or more means the file was written after versioning began, so it is
    // returned unchanged. Only older files get every wall flagged legacyLayout. Because the result
    // is stamped 1 and snapshotProjectData always writes 1, this runs at most once per file.
    if (data.schemaVersion >= 1) return data
    // Pre-versioned project files: flag every wall as legacy and stamp schema version 1.
    return data.copy(walls = data.walls.map { it.copy(legacyLayout = true) }, schemaVersion = 1)
}

/** Build a [ProjectData] snapshot from the live store; empty optional collections are stored as null. */
fun snapshotProjectData(store: ProjectStore): ProjectData = ProjectData(
    projectName = store.projectName.value,
    walls = store.walls.value,
    logos = store.logos.value,
    selectedLogoID = store.selectedLogoID.value,
    summaryPDFVersion = store.summaryPDFVersion.value,
    mediaGuideVersion = store.mediaGuideVersion.value,
    manualAdditions = store.manualAdditions.value,
    gearOverrides = store.gearOverrides.value,
    perScreenOverrides = store.perScreenOverrides.value,
    gearTemplates = store.gearTemplates.value,
    overlayShowTitles = store.overlayShowTitles,
    overlayShowLogo = store.overlayShowLogo,
    overlayShowProcessorZones = store.overlayShowProcessorZones,
    overlayShowCoords = store.overlayShowCoords,
    overlayShowLabels = store.overlayShowLabels,
    overlayShowGuides = store.overlayShowGuides,
    overlayShowSmpte = store.overlayShowSmpte,
    producerShowGapSpacing = store.producerShowGapSpacing,
    summaryExportForBreakout = store.summaryExportForBreakout.value,
    summaryGearListByScreen = store.summaryGearListByScreen.value,
    summaryBreakouts = store.summaryBreakouts.value,
    summaryBreakoutAssignments = store.summaryBreakoutAssignments.value.map {
        // The map is stored as a list of SummaryBreakoutAssignment entries, one per key, in the
        // map's iteration order. An empty map becomes an empty list here, not null, unlike the
        // optional collections below.
        SummaryBreakoutAssignment(it.key, it.value)
    },
    customProducts = store.customProducts.value.takeIf { it.isNotEmpty() },
    processorConfigs = store.processorConfigs.value.takeIf { it.isNotEmpty() },
    liveMonitorIps = store.liveMonitorIps.value.takeIf { it.isNotEmpty() },
    liveMonitorStacks = store.liveMonitorStacks.value.takeIf { it.isNotEmpty() },
    liveMonitorLog = store.liveMonitorLog.value.takeIf { it.isNotEmpty() },
    schemaVersion = 1,
)

/** The store's own snapshot call: the same as [snapshotProjectData] with the store passed. */
@JvmName("snapshotOfStore")
fun ProjectStore.snapshotProjectData(): ProjectData = snapshotProjectData(this)

/**
 * Rewrite legacy on-disk encodings to the forms the decoder expects: power-formula display
 * strings and wiring-mode ordinals become enum names, power-standard display strings become
 * enum names, and old category enum names become category display names.
 */
fun migrateProjectJson(json: String): String = json
    .replace(Regex("\"powerWattFormula\":\\s*\"Max \\(Full White\\)\""), "\"powerWattFormula\":\"fullWhite\"")
    .replace(Regex("\"powerWattFormula\":\\s*\"adjusted\""), "\"powerWattFormula\":\"atBrightness\"")
    .replace(Regex("\"powerWattFormula\":\\s*\"At Brightness\""), "\"powerWattFormula\":\"atBrightness\"")
    .replace(Regex("\"wiringRoutingMode\":\\s*0"), "\"wiringRoutingMode\":\"tlColMajor\"")
    .replace(Regex("\"wiringRoutingMode\":\\s*1"), "\"wiringRoutingMode\":\"tlRowMajor\"")
    .replace(Regex("\"wiringRoutingMode\":\\s*2"), "\"wiringRoutingMode\":\"trColMajor\"")
    .replace(Regex("\"wiringRoutingMode\":\\s*3"), "\"wiringRoutingMode\":\"trRowMajor\"")
    .replace(Regex("\"wiringRoutingMode\":\\s*4"), "\"wiringRoutingMode\":\"blColMajor\"")
    .replace(Regex("\"wiringRoutingMode\":\\s*5"), "\"wiringRoutingMode\":\"blRowMajor\"")
    .replace(Regex("\"wiringRoutingMode\":\\s*6"), "\"wiringRoutingMode\":\"brColMajor\"")
    .replace(Regex("\"wiringRoutingMode\":\\s*7"), "\"wiringRoutingMode\":\"brRowMajor\"")
    // Single-phase variants first so the shorter display strings don't match them.
    .replace(Regex("\"screenPowerStandard\":\\s*\"EU16 230V Single Phase\""), "\"screenPowerStandard\":\"EU16_1P\"")
    .replace(Regex("\"screenPowerStandard\":\\s*\"EU32 230V Single Phase\""), "\"screenPowerStandard\":\"EU32_1P\"")
    .replace(Regex("\"screenPowerStandard\":\\s*\"USA 208V\""), "\"screenPowerStandard\":\"USA\"")
    .replace(Regex("\"screenPowerStandard\":\\s*\"EU16 230V\""), "\"screenPowerStandard\":\"EU16\"")
    .replace(Regex("\"screenPowerStandard\":\\s*\"EU32 230V\""), "\"screenPowerStandard\":\"EU32\"")
    .replace(Regex("\"screenPowerStandard\":\\s*\"USA 120V\""), "\"screenPowerStandard\":\"USA1P\"")
    .replace("\"category\":\"FIXTURES\"", "\"category\":\"Fixtures\"")
    .replace("\"category\":\"SPECIAL_FIXTURES\"", "\"category\":\"Special Fixtures\"")
    .replace("\"category\":\"RIGGING_HANGING\"", "\"category\":\"Rigging – Hanging\"")
    .replace("\"category\":\"RIGGING_FLOOR\"", "\"category\":\"Rigging – Floor\"")
    .replace("\"category\":\"RIGGING_HARDWARE\"", "\"category\":\"Rigging Hardware\"")
    .replace("\"category\":\"SIGNAL\"", "\"category\":\"Signal\"")
    .replace("\"category\":\"POWER\"", "\"category\":\"Power\"")
    .replace("\"category\":\"CONTROL\"", "\"category\":\"Control & Networking\"")
    .replace("\"category\":\"ADDITIONS\"", "\"category\":\"Additions\"")
    .replace("\"category\":\"ACCESSORIES\"", "\"category\":\"Accessories\"")
    .replace("\"category\":\"INVENTORY_ONLY\"", "\"category\":\"In Inventory\"")
