/*
 * Holds the whole editable state of an LED screen project as StateFlows, keeps a few user settings
 * in Java Preferences, and derives totals for power, weight, ports and processors from that state.
 * Every change to the wall list is a new value of _walls. updateWalls, updateWall and
 * transformWall first push the previous list onto a bounded undo stack, then mark the project
 * dirty and re-route signal wiring through WiringAutoRouter; updateWalls also re-routes power.
 * Per-wall layout snapshots let signal refreshes skip walls whose layout has not changed.
 * loadProject and newProject replace all project fields while isLoadingProject suppresses dirty
 * marking, undo and rewiring, then reset the snapshots and the dirty flag.
 */
package com.lorlanix.models

import com.lorlanix.gear.GearCalculator
import com.lorlanix.persistence.ProjectData
import com.lorlanix.routing.WiringAutoRouter
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Central project state store. */
class ProjectStore {

    // ── User preferences (persisted independently of project) ───────────────
    private val userPrefs = Preferences.userRoot().node("com/lorlanix/app")

    // ── Undo ────────────────────────────────────────────────────────────────
    private val undoStack = ArrayDeque<List<ScreenWall>>()
    /**
     * Undo snapshots hold only the wall list, so undo() never restores names, logos, gear or
     * settings. _canUndo mirrors whether undoStack holds any entry, which lets observers enable an
     * undo control without touching the stack.
     */
    private val _canUndo = MutableStateFlow(false)
    val canUndo: StateFlow<Boolean> = _canUndo.asStateFlow()
    /**
     * Set by undo() around its updateWalls call so that restoring a snapshot does not push the
     * list being replaced back onto the stack.
     */
    private var skipNextUndoRecord = false

    // ── Project name ─────────────────────────────────────────────────────────
    private val _projectName = MutableStateFlow("New LED Project")
    val projectName: StateFlow<String> = _projectName.asStateFlow()

    // ── Screen walls ─────────────────────────────────────────────────────────
    private val _walls = MutableStateFlow(listOf(ScreenWall()))
    /**
     * Starts with one default ScreenWall, and newProject restores the same single-wall state.
     */
    val walls: StateFlow<List<ScreenWall>> = _walls.asStateFlow()

    // ── Custom brush colors ───────────────────────────────────────────────────
    private val _customColors = MutableStateFlow<List<Int>>(loadCustomColors())
    /**
     * Read from user preferences when the store is built, so the palette is shared across projects
     * and is not touched by loadProject or newProject.
     */
    val customColors: StateFlow<List<Int>> = _customColors.asStateFlow()

    /**
     * Appends the colour, drops duplicates while keeping the first occurrence, keeps at most eight
     * entries and writes the result back to preferences. Adding a colour that is already present
     * leaves the order unchanged. When eight are already stored, the new ninth entry is the one
     * cut by take(8).
     */
    fun addCustomColor(argb: Int) {
        val updated = (_customColors.value + argb).distinct().take(8)
        _customColors.value = updated
        saveCustomColors(updated)
    }
    /**
     * Removes every occurrence of the value and persists the shorter list at once.
     */
    fun removeCustomColor(argb: Int) {
        val updated = _customColors.value.filter { it != argb }
        _customColors.value = updated
        saveCustomColors(updated)
    }
    // Kept in the user preferences as comma-separated ARGB values, e.g. "-65536,-16711936".
    private fun loadCustomColors(): List<Int> =
        userPrefs.get("customColors", "").split(',').mapNotNull { it.toIntOrNull() }
    /**
     * joinToString writes the same comma format that loadCustomColors splits, and entries that
     * fail toIntOrNull on reading are dropped.
     */
    private fun saveCustomColors(colors: List<Int>) { userPrefs.put("customColors", colors.joinToString(",")) }

    // ── Logos ─────────────────────────────────────────────────────────────────
    private val _logos = MutableStateFlow<List<LogoEntry>>(emptyList())
    val logos: StateFlow<List<LogoEntry>> = _logos.asStateFlow()
    /**
     * Null means no logo is selected. When the file stores no selection, loadProject falls back to
     * the first restored logo.
     */
    private val _selectedLogoID = MutableStateFlow<UUID?>(null)
    val selectedLogoID: StateFlow<UUID?> = _selectedLogoID.asStateFlow()
    /**
     * Version counters for the summary PDF and the media guide are saved with the project. They
     * are reset to zero by newProject, or when a loaded file lacks them.
     */
    private val _summaryPDFVersion   = MutableStateFlow(0)
    val summaryPDFVersion: StateFlow<Int> = _summaryPDFVersion.asStateFlow()
    private val _mediaGuideVersion   = MutableStateFlow(0)
    val mediaGuideVersion: StateFlow<Int> = _mediaGuideVersion.asStateFlow()

    // ── Gear ──────────────────────────────────────────────────────────────────
    private val _manualAdditions  = MutableStateFlow<List<ManualAddition>>(emptyList())
    /**
     * Manual additions are gear rows entered by hand, and getGearList appends them after the
     * calculated list.
     */
    val manualAdditions: StateFlow<List<ManualAddition>> = _manualAdditions.asStateFlow()
    private val _gearOverrides = MutableStateFlow<Map<String, GearOverride>>(emptyMap())
    /**
     * Keyed by gear item name. getGearList applies the calculated and spare values to any item
     * with that name.
     */
    val gearOverrides: StateFlow<Map<String, GearOverride>> = _gearOverrides.asStateFlow()
    private val _gearTemplates = MutableStateFlow<List<GearTemplate>>(emptyList())
    /**
     * When this list is empty, getCalculatedGearList falls back to GearCalculator.calculate
     * instead of evaluating templates.
     */
    val gearTemplates: StateFlow<List<GearTemplate>> = _gearTemplates.asStateFlow()

    // ── Custom products ───────────────────────────────────────────────────────
    private val _customProducts = MutableStateFlow<List<CustomProduct>>(emptyList())
    /**
     * Cleared by both loadProject and newProject. updateCustomProduct and deleteCustomProduct also
     * rewrite any wall whose customSpec has the product's id.
     */
    val customProducts: StateFlow<List<CustomProduct>> = _customProducts.asStateFlow()

    // ── Per-screen gear, summary, processor plans, live monitor (saved with the project) ──
    private val _perScreenOverrides = MutableStateFlow<Map<String, Map<String, GearOverride>>>(emptyMap())
    /**
     * Nested map restored and reset alongside the other project fields; no method in this class
     * reads it.
     */
    val perScreenOverrides: StateFlow<Map<String, Map<String, GearOverride>>> = _perScreenOverrides.asStateFlow()
    /**
     * Plain var rather than a flow, so a change is not observed by collectors and does not mark
     * the project dirty.
     */
    var producerShowGapSpacing = true
    private val _summaryExportForBreakout = MutableStateFlow<String?>(null)
    val summaryExportForBreakout: StateFlow<String?> = _summaryExportForBreakout.asStateFlow()
    private val _summaryGearListByScreen = MutableStateFlow(false)
    val summaryGearListByScreen: StateFlow<Boolean> = _summaryGearListByScreen.asStateFlow()
    private val _summaryBreakouts = MutableStateFlow<List<String>>(emptyList())
    val summaryBreakouts: StateFlow<List<String>> = _summaryBreakouts.asStateFlow()
    /**
     * Breakout assignments; loadProject rebuilds this map from the stored key and value entries.
     */
    private val _summaryBreakoutAssignments = MutableStateFlow<Map<String, String>>(emptyMap())
    val summaryBreakoutAssignments: StateFlow<Map<String, String>> = _summaryBreakoutAssignments.asStateFlow()
    private val _processorConfigs = MutableStateFlow<List<ProcessorConfig>>(emptyList())
    val processorConfigs: StateFlow<List<ProcessorConfig>> = _processorConfigs.asStateFlow()
    /**
     * The live monitor lists are saved with the project and emptied by newProject.
     */
    private val _liveMonitorIps = MutableStateFlow<List<String>>(emptyList())
    val liveMonitorIps: StateFlow<List<String>> = _liveMonitorIps.asStateFlow()
    private val _liveMonitorStacks = MutableStateFlow<List<List<String>>>(emptyList())
    val liveMonitorStacks: StateFlow<List<List<String>>> = _liveMonitorStacks.asStateFlow()
    private val _liveMonitorLog = MutableStateFlow<List<String>>(emptyList())
    val liveMonitorLog: StateFlow<List<String>> = _liveMonitorLog.asStateFlow()

    // ── Settings ──────────────────────────────────────────────────────────────
    private val _useMetric = MutableStateFlow(false)
    /**
     * _useMetric and _powerStandard are neither kept in preferences nor set by loadProject or
     * newProject, so they carry over when another project is opened.
     */
    val useMetric: StateFlow<Boolean> = _useMetric.asStateFlow()

    /**
     * Expert mode is read from user preferences at construction and written back by setExpertMode,
     * independent of any project.
     */
    private val _expertMode = MutableStateFlow(userPrefs.getBoolean("expertMode", false))
    val expertMode: StateFlow<Boolean> = _expertMode.asStateFlow()

    /**
     * Project-wide power standard. A wall's screenPowerStandard, when set, takes precedence in
     * power routing and in the mixed-voltage totals.
     */
    private val _powerStandard = MutableStateFlow(PowerStandard.USA)
    val powerStandard: StateFlow<PowerStandard> = _powerStandard.asStateFlow()

    // ── Overlay toggles ──────────────────────────────────────────────────────
    var overlayShowTitles         = true
    /**
     * The overlay toggles, including the titles one above, are plain vars that default to true.
     * loadProject restores them and uses true for any value missing from the file.
     */
    var overlayShowLogo           = true
    var overlayShowProcessorZones = true
    var overlayShowCoords         = true
    var overlayShowLabels         = true
    var overlayShowGuides         = true
    var overlayShowSmpte          = true

    // ── Dirty ─────────────────────────────────────────────────────────────────
    private val _isDirty = MutableStateFlow(false)
    /**
     * Observers collect isDirtyState, while isDirty is a plain read of the current value.
     */
    val isDirtyState: StateFlow<Boolean> = _isDirty.asStateFlow()
    val isDirty: Boolean get() = _isDirty.value
    /**
     * Exposed as a mutable flow, so callers set it directly and no dirty marking follows.
     */
    val wiringRearView = MutableStateFlow(true)

    /**
     * Pushes the current list before a mutation replaces it. Skipped while undo() is restoring,
     * while a project loads, or while refreshSignalWiring rewrites walls with new wiring. The
     * oldest entry is dropped once the stack passes 50, so at most 50 steps can be undone.
     */
    private fun recordUndo() {
        if (skipNextUndoRecord || isLoadingProject || isRefreshingWiring) return
        undoStack.addLast(_walls.value)
        if (undoStack.size > 50) undoStack.removeFirst()
        _canUndo.value = true
    }

    /**
     * Pops the newest snapshot and passes it through updateWalls, so the restored walls are marked
     * dirty and re-routed for signal and power like any other layout change. Does nothing when the
     * stack is empty.
     */
    fun undo() {
        val prev = undoStack.removeLastOrNull() ?: return
        _canUndo.value = undoStack.isNotEmpty()
        // The flag must be set before updateWalls and cleared after it. Otherwise the list being
        // undone would be pushed back, and the next undo would return to it.
        skipNextUndoRecord = true
        updateWalls(prev)
        skipNextUndoRecord = false
    }
    private fun setDirty(v: Boolean) { _isDirty.value = v }
    /**
     * Ignored while isLoadingProject is true, so restoring fields does not flag a freshly opened
     * project as modified.
     */
    fun markDirty() { if (!isLoadingProject) _isDirty.value = true }

    // ── Project mutations ─────────────────────────────────────────────────────

    fun setProjectName(v: String) { _projectName.value = v; markDirty() }

    /**
     * Replaces the whole list. Signal wiring is refreshed only for groups whose layout snapshot
     * changed, whereas power is re-routed for every group because force is true.
     */
    fun updateWalls(newWalls: List<ScreenWall>) {
        recordUndo()
        _walls.value = newWalls
        markDirty()
        refreshSignalWiring()   // renumber flat panels whenever layout changes
        refreshPowerWiring(force = true)    // re-route power whenever layout changes
    }

    fun updateWall(updated: ScreenWall) {
        recordUndo()
        // Ids are compared as strings, and the replaced wall keeps its position in the list.
        // Unlike updateWalls, this does not refresh power wiring.
        _walls.value = _walls.value.map { if (it.id.toString() == updated.id.toString()) updated else it }
        markDirty()
        refreshSignalWiring()
    }

    /**
     * Moves the whole processor group that contains fromId so that it sits directly before the
     * group that contains toId. With groups [A, B, C], moving A onto C removes A to give [B, C],
     * adjusts index 2 to 1 and yields [B, A, C]. Moving C onto A gives [C, A, B].
     */
    fun reorderWalls(fromId: String, toId: String) {
        // Reorder by processor groups, not individual walls
        if (fromId == toId) return

        val current = _walls.value
        // Build ordered list of group keys
        val seen = mutableSetOf<String>()
        // Each group appears once, at the position of its first member, paired with all its
        // members in list order. An ungrouped wall forms a one-wall group keyed by its own id. For
        // later members seen.add returns false, and mapNotNull drops them.
        val groupKeys = current.mapNotNull { w ->
            val key = w.processorGroupID?.toString() ?: w.id.toString()
            if (seen.add(key)) key to (
                if (w.processorGroupID != null)
                    current.filter { it.processorGroupID == w.processorGroupID }
                else listOf(w)
                ) else null
        }

        // Find the group containing fromId and the group containing toId
        val fromIdx = groupKeys.indexOfFirst { (_, ws) -> ws.any { it.id.toString() == fromId } }
        val toIdx = groupKeys.indexOfFirst { (_, ws) -> ws.any { it.id.toString() == toId } }
        // Unknown ids, or two walls in the same group, leave the order unchanged.
        if (fromIdx < 0 || toIdx < 0 || fromIdx == toIdx) return

        // Reorder groups, then flatten
        val mutableGroups = groupKeys.toMutableList()
        val moved = mutableGroups.removeAt(fromIdx)
        // After removeAt, every index beyond fromIdx has shifted down by one, so a target index
        // that lay after the source is decremented.
        val adjustedTo = if (toIdx > fromIdx) toIdx - 1 else toIdx
        mutableGroups.add(adjustedTo, moved)
        // Goes through updateWalls, so the reorder can be undone and triggers rewiring.
        updateWalls(mutableGroups.flatMap { it.second })
    }

    /**
     * Applies the caller's function to the wall whose string id matches and leaves the others
     * unchanged. An unknown id still records an undo step and marks the project dirty.
     */
    fun transformWall(id: String, transform: (ScreenWall) -> ScreenWall) {
        recordUndo()
        _walls.value = _walls.value.map { if (it.id.toString() == id) transform(it) else it }
        markDirty()
        refreshSignalWiring()
    }

    fun setLogos(v: List<LogoEntry>) { _logos.value = v; markDirty() }

    /** Merges global logos into the project's display list. */
    fun mergeGlobalLogos(globalLogos: List<LogoEntry>) {
        // A project logo is dropped when either its id or its name matches a global logo. With
        // global logos {Main} and project logos {Main, Sponsor}, the result is [Main from the
        // global list, Sponsor]. The project is not marked dirty.
        val current = _logos.value
        val globalIds = globalLogos.map { it.id }.toSet()
        val globalNames = globalLogos.map { it.name }.toSet()
        // Keep project-specific logos that aren't in global library
        val projectSpecific = current.filter { it.id !in globalIds && it.name !in globalNames }
        // Merge: global logos first, then project-specific extras
        _logos.value = globalLogos + projectSpecific
    }

    fun setSelectedLogoID(v: UUID?) { _selectedLogoID.value = v; markDirty() }
    fun setSummaryPDFVersion(v: Int) { _summaryPDFVersion.value = v; markDirty() }
    fun setMediaGuideVersion(v: Int) { _mediaGuideVersion.value = v; markDirty() }
    fun setGearTemplates(v: List<GearTemplate>) { _gearTemplates.value = v; markDirty() }
    /**
     * setUseMetric and setPowerStandard change settings without marking the project dirty.
     */
    fun setUseMetric(v: Boolean) { _useMetric.value = v }

    fun setExpertMode(v: Boolean) {
        _expertMode.value = v
        userPrefs.putBoolean("expertMode", v)
    }

    fun setPowerStandard(v: PowerStandard) { _powerStandard.value = v }

    /**
     * Unlike markDirty, this clears the flag even while a project is loading.
     */
    fun markClean() { _isDirty.value = false }

    /**
     * Snapshot of fields that affect flat panel numbering and topology.
     */
    fun layoutSnapshot(): String = _walls.value.joinToString("|") { w ->
        "${w.id}:${w.widthPanels}:${w.heightRows}:${w.firstRowHalf}:${w.lastRowHalf}:" +
                "${w.product}:${w.frequency}:${w.bitDepth}:${w.portFormula}:" +
                "${w.redundancy}:${w.processorRedundancy}:${w.processorType}:" +
                "${w.wiringRoutingMode}:${w.groupUnifiedMode}:${w.groupMirrorMode}:" +
                "${w.processorGroupID?.toString()?: ""}:${w.groupPanelCol}:${w.groupPanelRow}:" +
                "${w.isEmpty}"
    }

    /** Layout snapshot of a single wall, used to detect which walls need re-routing. */
    private fun wallLayoutSnapshot(w: ScreenWall): String =
        "${w.id}:${w.widthPanels}:${w.heightRows}:${w.firstRowHalf}:${w.lastRowHalf}:" +
                "${w.product}:${w.frequency}:${w.bitDepth}:${w.portFormula}:" +
                "${w.redundancy}:${w.processorRedundancy}:${w.processorType}:" +
                "${w.wiringRoutingMode}:${w.groupUnifiedMode}:${w.groupMirrorMode}:" +
                "${w.processorGroupID?.toString()?: ""}:${w.groupPanelCol}:${w.groupPanelRow}:" +
                "${w.isEmpty}"

    /**
     * Routes power once per processor group and stores the result only on the group's first
     * non-empty wall. Without force, a group is skipped as soon as its first eligible wall already
     * has powerWiring, so only new or unrouted groups get routed. Writes _walls without recording
     * undo or marking dirty.
     */
    fun refreshPowerWiring(force: Boolean = false) {
        if (isLoadingProject) return
        val current = _walls.value.toMutableList()
        var changed = false
        // Process one wall per processor group — power applies to the whole group
        val seen = mutableSetOf<String>()
        val projectStd = _powerStandard.value
        current.forEachIndexed { _, wall ->
            if (wall.isEmpty || wall.isProjector) return@forEachIndexed
            val gKey = wall.processorGroupID?.toString() ?: wall.id.toString()
            // The seen check comes before the force check, so a group that was skipped is not
            // reconsidered through a later member.
            if (!seen.add(gKey)) return@forEachIndexed      // already handled this group
            if (!force && wall.powerWiring != null) return@forEachIndexed

            // Collect all screens in this group
            val groupWalls = if (wall.processorGroupID != null)
                // Empty members are left out, and both the primary wall and the stored wiring come
                // from this filtered list.
                current.filter { it.processorGroupID == wall.processorGroupID && !it.isEmpty }
            else listOf(wall)

            val primary = groupWalls.firstOrNull() ?: return@forEachIndexed
            // Use the primary screen's power standard, falling back to the project's
            val groupStd = primary.screenPowerStandard ?: projectStd
            // With the ADJUSTED formula, routing scales by the primary wall's brightness, so 80
            // percent gives a multiplier of 0.8. Any other formula routes at full draw.
            val brightnessMultiplier = when (primary.powerWattFormula) {
                PowerWattFormula.ADJUSTED -> primary.brightnessPercent / 100.0
                else                     -> 1.0
            }
            val wiring = WiringAutoRouter.autoRoutePower(groupWalls, brightnessMultiplier,
                false, groupStd.safeWatts)

            // Store wiring only on the group's primary wall (first non-empty wall)
            val primaryIdx = current.indexOfFirst { it.id == primary.id }
            if (primaryIdx >= 0) {
                current[primaryIdx] = current[primaryIdx].copy(powerWiring = wiring)
                changed = true
            }
        }
        // _walls is written only when at least one group was routed, so otherwise observers
        // receive no new value.
        if (changed) _walls.value = current
    }

    /**
     * Routes signal wiring for all non-empty, non-projector walls, one route per processor group.
     *
     * @param force  true = re-route every group
     *               false = skip if the layout is unchanged, and skip groups whose primary wall
     *               is already routed and unchanged
     */
    fun refreshSignalWiring(force: Boolean = false) {
        // Returns while a project loads, and when called again while a pass is already rewriting
        // walls.
        if (isLoadingProject || isRefreshingWiring) return
        val newSnapshot = layoutSnapshot()
        // Without force, an identical overall snapshot means no wall's layout fields changed, so
        // the whole pass is skipped.
        if (!force && newSnapshot == lastSignalLayoutSnapshot) return
        lastSignalLayoutSnapshot = newSnapshot
        // Stays true until the end of the pass, so recordUndo ignores the pass and nested
        // refreshes return early.
        isRefreshingWiring = true

        val current = _walls.value.toMutableList()
        // Per-wall snapshots are taken before routing. They replace perWallLayoutSnapshots only
        // after every group has been processed.
        val newPerWallSnapshots = current.associate { it.id.toString() to wallLayoutSnapshot(it) }

        // Signal routing only — power is handled separately by refreshPowerWiring.
        val seen = mutableSetOf<UUID>()
        // Takes the list indices of a group's members. The first index is the primary wall, which
        // holds the group's signal wiring and supplies the routing mode for the whole group.
        fun processGroup(indices: List<Int>) {
            val scopeWalls = indices.map { current[it] }
            val primary    = indices.firstOrNull() ?: return
            // Without force, a group is re-routed only when its primary wall has no signal wiring
            // yet or a member's own snapshot differs from the one stored after the previous pass.
            if (!force && current[primary].signalWiring != null && indices.all {
                    val wallKey = current[it].id.toString()
                    perWallLayoutSnapshots[wallKey] == newPerWallSnapshots[wallKey] }) return
            // Example: two ungrouped walls A and B are both routed. After B is resized the overall
            // snapshot differs, but A's own snapshot still matches, so A keeps its wiring while B
            // is re-routed.
            current[primary] = current[primary].copy(
                signalWiring = WiringAutoRouter.autoRouteSignal(
                    scopeWalls, scopeWalls.first().wiringRoutingMode
                )
            )
        }

        // Empty and projector walls do not start routing themselves. For a group with a
        // processorGroupID, only its first eligible wall triggers routing, and the member indices
        // cover every non-empty wall of the group in list order.
        current.forEachIndexed { i, wall ->
            if (wall.isEmpty || wall.isProjector) return@forEachIndexed
            val gID = wall.processorGroupID
            if (gID != null) {
                if (!seen.add(gID)) return@forEachIndexed
                processGroup(current.indices.filter {
                    current[it].processorGroupID == gID && !current[it].isEmpty
                })
            } else {
                seen.add(wall.id)
                processGroup(listOf(i))
            }
        }

        perWallLayoutSnapshots = newPerWallSnapshots
        // _walls is replaced even when no group was re-routed.
        _walls.value = current
        isRefreshingWiring = false
    }

    // ── Load / new ────────────────────────────────────────────────────────────

    var isLoadingProject = false
    /**
     * Updated by every pass that is not skipped, and reset by loadProject and newProject.
     */
    private var lastSignalLayoutSnapshot = ""
    private var isRefreshingWiring = false
    /**
     * Per-wall snapshots keyed by wall id string, taken from the last completed pass or load.
     */
    private var perWallLayoutSnapshots: Map<String, String> = emptyMap()

    /**
     * Replaces every project field from the file data. A missing optional value falls back to the
     * same default newProject uses, and custom products are always cleared. Stored wiring is kept
     * as it is: no routing runs here, and the snapshots recorded at the end make later unforced
     * refreshes leave unchanged walls alone.
     */
    fun loadProject(data: ProjectData) {
        isLoadingProject = true
        undoStack.clear(); _canUndo.value = false // undo never reaches into another project
        _projectName.value           = data.projectName
        // Backward compat: if old file had a single project-level brightness and no per-wall values,
        // apply it to walls that still hold the default 100 (i.e. the field was absent before).
        var walls = data.walls
        val legacyBrightness = data.brightnessPercent
        // Example: a file brightness of 80 with walls at 100 and 60 gives walls at 80 and 60. A
        // file value of 100 changes nothing.
        if (legacyBrightness != null && legacyBrightness != 100.0) {
            walls = walls.map { if (it.brightnessPercent == 100.0) it.copy(brightnessPercent = legacyBrightness) else it }
        }
        _walls.value = walls
        val restoredLogos = data.logos
        // Logo precedence: the stored list comes first. Failing that, older image data becomes a
        // single selected logo named Logo. Otherwise the project has no logos.
        if (!restoredLogos.isNullOrEmpty()) {
            _logos.value = restoredLogos
            _selectedLogoID.value = data.selectedLogoID ?: restoredLogos.firstOrNull()?.id
        } else if (data.logoImageData != null) {
            val entry = LogoEntry(name = "Logo", imageData = data.logoImageData)
            _logos.value = listOf(entry)
            _selectedLogoID.value = entry.id
        } else {
            _logos.value = emptyList()
            _selectedLogoID.value = null
        }
        _summaryPDFVersion.value     = data.summaryPDFVersion ?: 0
        _mediaGuideVersion.value     = data.mediaGuideVersion ?: 0
        _manualAdditions.value       = data.manualAdditions ?: emptyList()
        _gearOverrides.value         = data.gearOverrides ?: emptyMap()
        // An empty stored template list counts as absent and falls back to builtInGearTemplates.
        _gearTemplates.value         = data.gearTemplates?.takeIf { it.isNotEmpty() } ?: builtInGearTemplates
        _customProducts.value        = emptyList()
        overlayShowTitles           = data.overlayShowTitles         ?: true
        overlayShowLogo             = data.overlayShowLogo           ?: true
        overlayShowProcessorZones   = data.overlayShowProcessorZones ?: true
        overlayShowCoords           = data.overlayShowCoords         ?: true
        overlayShowLabels           = data.overlayShowLabels         ?: true
        overlayShowGuides           = data.overlayShowGuides         ?: true
        overlayShowSmpte            = data.overlayShowSmpte          ?: true
        _perScreenOverrides.value         = data.perScreenOverrides ?: emptyMap()
        producerShowGapSpacing            = data.producerShowGapSpacing ?: true
        _summaryExportForBreakout.value   = data.summaryExportForBreakout
        _summaryGearListByScreen.value    = data.summaryGearListByScreen ?: false
        _summaryBreakouts.value           = data.summaryBreakouts ?: emptyList()
        // associate turns the stored key and value entries into a map, and a repeated key keeps
        // its last entry.
        _summaryBreakoutAssignments.value = data.summaryBreakoutAssignments?.associate { it.key to it.value } ?: emptyMap()
        _processorConfigs.value           = data.processorConfigs ?: emptyList()
        _liveMonitorIps.value             = data.liveMonitorIps ?: emptyList()
        _liveMonitorStacks.value          = data.liveMonitorStacks ?: emptyList()
        _liveMonitorLog.value             = data.liveMonitorLog ?: emptyList()
        // Cleared before the snapshots are taken. setDirty(false) below then drops any flag raised
        // before the load.
        isLoadingProject = false

        // Record the loaded layout so later refreshes only re-route walls that change.
        lastSignalLayoutSnapshot = layoutSnapshot()
        perWallLayoutSnapshots = _walls.value.associate { it.id.toString() to wallLayoutSnapshot(it) }

        setDirty(false)
    }

    /**
     * Resets every project field to its default while isLoadingProject is set, then routes the
     * single default wall for signal and power.
     */
    fun newProject() {
        isLoadingProject = true
        undoStack.clear(); _canUndo.value = false // undo never reaches into another project
        _projectName.value       = "New LED Project"
        _walls.value             = listOf(ScreenWall())
        _logos.value             = emptyList()
        _selectedLogoID.value    = null
        _summaryPDFVersion.value = 0
        _mediaGuideVersion.value = 0
        _manualAdditions.value   = emptyList()
        _gearOverrides.value     = emptyMap()
        _gearTemplates.value     = builtInGearTemplates
        _customProducts.value    = emptyList()
        overlayShowTitles = true; overlayShowLogo = true; overlayShowProcessorZones = true
        overlayShowCoords = true; overlayShowLabels = true; overlayShowGuides = true; overlayShowSmpte = true
        _perScreenOverrides.value = emptyMap(); producerShowGapSpacing = true
        _summaryExportForBreakout.value = null; _summaryGearListByScreen.value = false
        _summaryBreakouts.value = emptyList(); _summaryBreakoutAssignments.value = emptyMap()
        _processorConfigs.value = emptyList()
        _liveMonitorIps.value = emptyList(); _liveMonitorStacks.value = emptyList(); _liveMonitorLog.value = emptyList()
        isLoadingProject = false

        // Record the initial layout, then route the default wall.
        lastSignalLayoutSnapshot = layoutSnapshot()
        perWallLayoutSnapshots = _walls.value.associate { it.id.toString() to wallLayoutSnapshot(it) }

        // force bypasses both the overall and the per-wall snapshot checks, so the default wall is
        // routed even though its snapshot was just recorded.
        refreshSignalWiring(force = true)
        refreshPowerWiring(force = true)
        // Routing does not mark the project dirty, and this clears any flag left from the previous
        // project.
        setDirty(false)
    }

    // ── Derived stats ─────────────────────────────────────────────────────────

    val activeWalls: List<ScreenWall> get() = _walls.value.filter { !it.isEmpty }

    /**
     * Logical screen count as shown in the breakdown table and panel counts.
     * Each combined group counts as 1, or as its member count in mirror mode.
     * Ungrouped walls each count as 1.
     */
    val logicalScreenCount: Int get() {
        // Example: a three-wall group in mirror mode plus two ungrouped walls gives 3 + 1 + 1 = 5.
        // Without mirror mode the group counts once, giving 3.
        var count = 0
        val seen = mutableSetOf<UUID>()
        for (wall in activeWalls) {
            if (wall.id in seen) continue
            seen.add(wall.id)
            val gID = wall.processorGroupID
            if (gID != null) {
                // Members are marked seen so the group is counted only once, and mirror mode is
                // read from its first member only.
                val group = activeWalls.filter { it.processorGroupID == gID }
                group.forEach { seen.add(it.id) }
                // Mirror mode counts each member as its own screen
                count += if (group.firstOrNull()?.groupMirrorMode == true) group.size else 1
            } else {
                count++
            }
        }
        return count
    }

    /**
     * Walls whose powerWatts is null add nothing to the total.
     */
    val totalPowerWatts: Double get() = activeWalls.mapNotNull { it.powerWatts }.sum()

    /** Total brightness-adjusted watts across all walls. */
    val totalPowerWattsAdjusted: Double get() = activeWalls.mapNotNull { it.adjustedPowerWatts }.sum()

    /**
     * Returns the square root of three times the line voltage for a three-phase standard, and the
     * line voltage otherwise. Example: for a three-phase standard with a line voltage of 400, the
     * divisor is about 692.8, so 10 000 W gives 14.4338, which totalPowerAmps ceils to 14.44.
     */
    private fun ampsDenom(pwr: Double): Double {
        val std = _powerStandard.value
        return if (std.isThreePhase) Math.sqrt(3.0) * std.lineVoltage else std.lineVoltage
    }

    /** Amps from unadjusted watts, ceiled to 2 decimal places. */
    val totalPowerAmps: Double get() = if (totalPowerWatts > 0) (totalPowerWatts / ampsDenom(totalPowerWatts)).ceiledTo(2) else 0.0
    /** Amps from brightness-adjusted watts, ceiled to 2 decimal places. */
    val totalPowerAmpsAdjusted: Double get() = if (totalPowerWattsAdjusted > 0) (totalPowerWattsAdjusted / ampsDenom(totalPowerWattsAdjusted)).ceiledTo(2) else 0.0
    /** Socapex outputs that carry panels or were added manually. */
    val totalSocapexCableCount: Int get() = activeWalls.mapNotNull { it.powerWiring }
        .flatMap { it.distros }.flatMap { it.socapexOutputs }
        .count { it.totalPanels > 0 || it.isManuallyAdded }

    /** True when both three-phase and single-phase walls are present. */
    val hasMixedVoltage: Boolean get() {
        // A wall's own standard replaces the project's before the phase test.
        val projStd = _powerStandard.value
        val hasThree = activeWalls.any { (it.screenPowerStandard ?: projStd).isThreePhase }
        val hasSingle = activeWalls.any { !(it.screenPowerStandard ?: projStd).isThreePhase }
        return hasThree && hasSingle
    }

    /**
     * Single-phase circuits for 1-phase walls, using the first such wall's own standard voltage.
     */
    val totalSinglePhaseAmpsAdjusted: Double get() {
        // Returns whole amps, rounded up. The summed watts of all single-phase walls are divided
        // by the circuit voltage of the first such wall only. Example: 2 500 W at a circuit
        // voltage of 120 gives 20.83, reported as 21.
        val projStd = _powerStandard.value
        val singles = activeWalls.filter { !(it.screenPowerStandard ?: projStd).isThreePhase }
        val watts = singles.mapNotNull { it.adjustedPowerWatts }.sum()
        if (watts <= 0) return 0.0
        val wallStd = singles.firstOrNull()?.let { it.screenPowerStandard ?: projStd } ?: projStd
        return Math.ceil(watts / wallStd.circuitVoltage)
    }

    /**
     * Phase amps when both 3-phase and 1-phase walls are present.
     * Sums wiring-path watts for 3-phase walls only and converts them at the project voltage.
     */
    fun getPhaseAmpsMixedAdjusted(): Map<PowerPhase, Double> {
        // Without a mix of phases this delegates to phaseAmpsAdjusted, which includes every wall.
        if (!hasMixedVoltage) return phaseAmpsAdjusted
        val projStd = _powerStandard.value
        val wallMap = activeWalls.associateBy { it.id }
        val phaseWatts = mutableMapOf(PowerPhase.X to 0.0, PowerPhase.Y to 0.0, PowerPhase.Z to 0.0)
        var hasAnyWiring = false

        for (wall in activeWalls) {
            val std = wall.screenPowerStandard ?: projStd
            if (std.isThreePhase) {
                // Only three-phase walls with routed power contribute. Each circuit's watts are
                // the wattsPerPanel of the wall that each panel reference names, scaled by the
                // brightness of the wall that holds the wiring.
                val wiring = wall.powerWiring ?: continue
                hasAnyWiring = true
                val mult = wall.brightnessPercent / 100.0
                for (d in wiring.distros) {
                    for (so in d.socapexOutputs) {
                        for (c in so.circuits) {
                            val watts = c.panelChain.sumOf { ref -> wallMap[ref.wallID]?.wattsPerPanel ?: 0.0 }
                            phaseWatts[c.phase] = (phaseWatts[c.phase] ?: 0.0) + watts * mult
                        }
                    }
                }
            }
        }
        // The even-split fallback is not rounded up, whereas the wiring-based result below is
        // ceiled to whole amps at the project's circuit voltage.
        if (!hasAnyWiring) {
            // Fallback: no wiring computed yet — distribute 3-phase watts evenly
            val threePhaseWatts = activeWalls
                .filter { (it.screenPowerStandard ?: projStd).isThreePhase }
                .mapNotNull { it.adjustedPowerWatts }.sum()
            val perPhaseAmps = threePhaseWatts / 3.0 / projStd.circuitVoltage
            return mapOf(PowerPhase.X to perPhaseAmps, PowerPhase.Y to perPhaseAmps, PowerPhase.Z to perPhaseAmps)
        }
        // Convert watts to amps per phase at project standard voltage
        return phaseWatts.mapValues { (_, w) -> if (w > 0) Math.ceil(w / projStd.circuitVoltage) else 0.0 }
    }

    /** Adjusted phase watts from socapex wiring. Falls back to even 1/3 split if no wiring. */
    val phaseWattsAdjusted: Map<PowerPhase, Double> get() {
        // Sums every wall that has power wiring, whatever its phase standard. A panel reference to
        // a wall that is not active counts as 0 W.
        val wallMap = activeWalls.associateBy { it.id }
        val phaseWatts = mutableMapOf(PowerPhase.X to 0.0, PowerPhase.Y to 0.0, PowerPhase.Z to 0.0)
        var hasAnyWiring = false
        for (wall in activeWalls) {
            val wiring = wall.powerWiring ?: continue
            hasAnyWiring = true
            val multiplier = wall.brightnessPercent / 100.0
            for (distro in wiring.distros) {
                for (so in distro.socapexOutputs) {
                    for (circuit in so.circuits) {
                        val watts = circuit.panelChain.sumOf { ref ->
                            wallMap[ref.wallID]?.wattsPerPanel ?: 0.0
                        }
                        phaseWatts[circuit.phase] = (phaseWatts[circuit.phase] ?: 0.0) + watts * multiplier
                    }
                }
            }
        }
        // Example of the fallback: 9 000 adjusted watts with no wiring gives 3 000 W on each
        // phase.
        if (!hasAnyWiring) {
            val perPhase = totalPowerWattsAdjusted / 3.0
            return mapOf(PowerPhase.X to perPhase, PowerPhase.Y to perPhase, PowerPhase.Z to perPhase)
        }
        return phaseWatts
    }

    /** Per-phase adjusted amps. Ceil to 1 dp. Single-phase → everything on X at project standard voltage. */
    val phaseAmpsAdjusted: Map<PowerPhase, Double> get() {
        // Phase amps use the project standard's circuit voltage, not per-wall standards.
        val w = phaseWattsAdjusted
        // Example: a single-phase project with 1 000 W on X and 500 W on Y, at a circuit voltage
        // of 120, reports 12.5 on X and zero on Y and Z.
        if (!_powerStandard.value.isThreePhase) {
            val totalW = w.values.sum()
            return mapOf(PowerPhase.X to if (totalW > 0) (totalW / _powerStandard.value.circuitVoltage).ceiledTo(1) else 0.0, PowerPhase.Y to 0.0, PowerPhase.Z to 0.0)
        }
        return w.mapValues { (_, v) -> if (v > 0) (v / _powerStandard.value.circuitVoltage).ceiledTo(1) else 0.0 }
    }

    val totalPanels: Int get() = activeWalls.sumOf { it.totalPanelCount }

    /**
     * Builds the full gear list, including manual additions and overrides, on every read. Gear
     * rows without a positive weight are ignored.
     */
    val totalWeightLbs: Double get() {
        val wallsWeight = activeWalls.mapNotNull { it.weightLbs }.sum()
        val gearWeight = getGearList().filter { it.weightLbs > 0 }.sumOf { it.totalWeightLbs }
        return wallsWeight + gearWeight
    }

    /**
     * Example: 1 000 lbs is 453.592 kg, shown as 453kg because toInt truncates.
     */
    fun getTotalWeightFormatted(): String = if (_useMetric.value)
        "${(totalWeightLbs * 0.453592).toInt()}kg"
    else
        "${totalWeightLbs.toInt()}lbs"

    /**
     * For each group, the first wall's wiring-derived port count is used when present, and
     * otherwise the sum of every member's portsNeeded. The fractional total is rounded up once at
     * the end, so 2.5 + 1.2 = 3.7 gives 4.
     */
    val totalSignalPorts: Int get() {
        var sum = 0.0
        for (pg in processorGroups) {
            val wall = pg.walls.firstOrNull()
            sum += wall?.portsFromWiring
                ?: pg.walls.mapNotNull { it.portsNeeded }.sum()
        }
        return Math.ceil(sum).toInt()
    }

    val processorGroups: List<ProcessorGroup>
        get() {
            // LinkedHashMap keeps groups in the order their first member appears. An ungrouped
            // wall is keyed by its own id and yields a group with a null ID.
            val groups = LinkedHashMap<String, MutableList<ScreenWall>>()
            for (wall in activeWalls) {
                val key = (wall.processorGroupID ?: wall.id).toString()
                (groups.getOrPut(key) { mutableListOf() }).add(wall)
            }
            return groups.map { (_, ws) -> ProcessorGroup(ws.firstOrNull()?.processorGroupID, ws) }
        }

    val processorPools: List<ProcessorPool>
        get() {
            val pools = LinkedHashMap<String, MutableList<ProcessorGroup>>()
            for (pg in processorGroups) {
                // A group whose first wall has no pool ID is left out of every pool.
                val wall = pg.walls.firstOrNull() ?: continue
                val pid = wall.processorPoolID?.toString() ?: continue
                pools.getOrPut(pid) { mutableListOf() }.add(pg)
            }
            // The non-null assertion holds because only groups whose first wall has a pool ID were
            // added.
            return pools.map { (_, pgs) -> ProcessorPool(pgs.first().walls.first().processorPoolID!!, pgs) }
        }

    /**
     * Pooled groups are gathered per pool and counted once through the pool's unitsNeeded, while
     * each unpooled group adds its own count. Example: an unpooled group needing 2, plus two
     * groups sharing a pool whose unitsNeeded is 1, gives 3.
     */
    val totalProcessors: Int get() {
        val poolMap = LinkedHashMap<String, MutableList<ProcessorGroup>>()
        var total = 0
        for (pg in processorGroups) {
            val wall = pg.walls.firstOrNull()
            if (wall?.processorPoolID != null) {
                (poolMap.getOrPut(wall.processorPoolID.toString()) { mutableListOf() }).add(pg)
            } else {
                // Prefer the wiring-based count
                total += pg.processorsFromWiring ?: pg.processorsNeeded
            }
        }
        for ((_, pgs) in poolMap) {
            val pool = ProcessorPool(pgs.first().walls.first().processorPoolID!!, pgs)
            total += pool.unitsNeeded
        }
        return total
    }

    // Assigns a processor pool to the wall's whole group, or just the wall if it is ungrouped
    fun setProcessorPool(wallID: UUID, poolID: UUID?) {
        // Writes _walls directly, so no undo step, dirty mark or rewiring follows. A null poolID
        // removes the pool.
        val wall = _walls.value.firstOrNull { it.id == wallID } ?: return
        val groupID = wall.processorGroupID
        _walls.value = _walls.value.map { w ->
            if ((groupID != null && w.processorGroupID == groupID) || (groupID == null && w.id == wallID))
                w.copy(processorPoolID = poolID) else w
        }
    }

    // Pool two walls' groups together, reusing an existing pool ID if either already has one
    fun addToProcessorPool(wallA: UUID, wallB: UUID) {
        val a = _walls.value.firstOrNull { it.id == wallA }
        val b = _walls.value.firstOrNull { it.id == wallB }
        // Wall A's pool wins when both walls have one, so B's group moves into A's pool. A fresh
        // ID is made only when neither has a pool. If wallA is not found, only B's side is set.
        val existingPoolID = a?.processorPoolID ?: b?.processorPoolID
        val newPoolID = existingPoolID ?: UUID.randomUUID()
        setProcessorPool(wallA, newPoolID)
        setProcessorPool(wallB, newPoolID)
    }

    // Remove from pool; if only one group remains in pool, remove it too
    fun removeFromProcessorPool(wallID: UUID) {
        // Example: a pool is shared by groups G1 and G2. Removing a wall of G1 leaves only G2 in
        // the pool, so G2's pool is cleared as well.
        val wall = _walls.value.firstOrNull { it.id == wallID } ?: return
        val poolID = wall.processorPoolID ?: return
        setProcessorPool(wallID, null)
        // Check how many groups remain with this pool
        val remaining = processorGroups.filter { it.walls.firstOrNull()?.processorPoolID == poolID }
        if (remaining.size == 1) setProcessorPool(remaining.first().walls.firstOrNull()?.id ?: return, null)
    }

    // ── Screen position (builder layout) ─────────────────────────────────────

    fun setScreenGroupPosition(id: UUID, pixelX: Int, pixelY: Int) {
        // The pixelX and pixelY values are stored unchanged in groupPanelCol and groupPanelRow. No
        // dirty mark or rewiring follows.
        _walls.value = _walls.value.map {
            if (it.id == id) it.copy(groupPanelCol = pixelX, groupPanelRow = pixelY) else it
        }
    }

    /**
     * Lays out the group's members side by side on one row, in list order. Example: widths of 1920
     * and 1080 give columns 0 and 1920.
     */
    fun resetGroupLayout(groupID: UUID) {
        var xOffset = 0
        _walls.value = _walls.value.map { w ->
            if (w.processorGroupID == groupID) {
                val updated = w.copy(groupPanelCol = xOffset, groupPanelRow = 0)
                xOffset += w.pixelWidth
                updated
            } else w
        }
    }

    // ── Combine / uncombine ───────────────────────────────────────────────────

    fun combineWalls(a: UUID, b: UUID) {
        // Merges both walls, and every member of their existing groups, into one group. The group
        // ID is a's group if it has one, then b's, and otherwise a new one.
        val ai = _walls.value.indexOfFirst { it.id == a }.takeIf { it >= 0 } ?: return
        val bi = _walls.value.indexOfFirst { it.id == b }.takeIf { it >= 0 } ?: return
        val gid = _walls.value[ai].processorGroupID ?: _walls.value[bi].processorGroupID
            ?: UUID.randomUUID()
        val aGID = _walls.value[ai].processorGroupID
        val bGID = _walls.value[bi].processorGroupID
        _walls.value = _walls.value.map { w ->
            if (w.id == a || w.id == b || (aGID != null && w.processorGroupID == aGID) || (bGID != null && w.processorGroupID == bGID))
                w.copy(processorGroupID = gid)
            else w
        }
        // Carry the first member's color and redundancy to the whole group
        val first = _walls.value.firstOrNull { it.processorGroupID == gid } ?: return
        // The first member in list order, which need not be wall a, supplies the colour and
        // redundancy for all members.
        val color = first.colorIndex
        val redundancy = first.redundancy
        _walls.value = _walls.value.map {
            if (it.processorGroupID == gid) {
                it.copy(
                    colorIndex = color,
                    redundancy = redundancy
                )
            } else it
        }
        // The members are then laid out in a row, the project is marked dirty and signal wiring is
        // refreshed. Power is not re-routed here, and no undo step is recorded.
        resetGroupLayout(gid)
        markDirty()
        refreshSignalWiring()
    }

    /**
     * Clears the wall's group and subgroup. A group or subgroup left with a single member is
     * dissolved too, so a two-wall group ends with both walls ungrouped.
     */
    fun uncombineWall(id: UUID) {
        val wall = _walls.value.firstOrNull { it.id == id } ?: return
        val oldGroup = wall.processorGroupID
        val oldSubgroup = wall.subgroupID
        _walls.value = _walls.value.map { if (it.id == id) it.copy(processorGroupID = null, subgroupID = null) else it }
        if (oldGroup != null) {
            val remaining = _walls.value.filter { it.processorGroupID == oldGroup }
            if (remaining.size == 1) _walls.value = _walls.value.map { if (it.id == remaining[0].id) it.copy(processorGroupID = null, subgroupID = null) else it }
        }
        if (oldSubgroup != null) {
            val siblings = _walls.value.filter { it.subgroupID == oldSubgroup }
            if (siblings.size == 1) _walls.value = _walls.value.map { if (it.id == siblings[0].id) it.copy(subgroupID = null) else it }
        }
        markDirty()
        refreshSignalWiring()
    }

    /**
     * Mirror mode moves every member to column 0, row 0. The mode fields are part of the layout
     * snapshot, so the next signal refresh re-routes the group, although none is triggered here.
     */
    fun setGroupMode(forGroupID: UUID, mirror: Boolean, unified: Boolean) {
        _walls.value = _walls.value.map { w ->
            if (w.processorGroupID == forGroupID) {
                val updated = w.copy(groupMirrorMode = mirror, groupUnifiedMode = unified)
                if (mirror) updated.copy(groupPanelCol = 0, groupPanelRow = 0) else updated
            } else w
        }
        markDirty()
    }

    fun dissolveSubgroup(subgroupID: UUID) {
        // Only the subgroup link is cleared, and processor groups are left untouched.
        _walls.value = _walls.value.map { if (it.subgroupID == subgroupID) it.copy(subgroupID = null) else it }
        markDirty()
    }

    /**
     * The new wall's colour index is the current wall count. The unforced power refresh routes
     * only groups that have no power wiring yet.
     */
    fun addWall() {
        val newWall = ScreenWall(colorIndex = _walls.value.size)
        _walls.value = _walls.value + newWall
        markDirty()
        refreshSignalWiring()
        refreshPowerWiring()
    }
    fun removeWall(id: UUID) {
        // Uncombining first dissolves a group that would be left with one member. Its signal
        // refresh runs while the wall is still in the list.
        uncombineWall(id)
        _walls.value = _walls.value.filter { it.id != id }
        markDirty()
    }
    fun duplicateWall(wall: ScreenWall) {
        // Place the copy to the right of the rightmost existing screen
        val rightEdge = activeWalls.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: 0
        // The copy is ungrouped, with a new id and the next colour index. All other fields,
        // including any stored wiring, are copied as they are.
        val copy = wall.copy(id = UUID.randomUUID(), name = "${wall.name.ifEmpty { "Wall" }} Copy",
            processorGroupID = null, colorIndex = _walls.value.size,
            groupPanelCol = rightEdge, groupPanelRow = 0)
        val updated = _walls.value.toMutableList(); updated.add(copy); _walls.value = updated
        markDirty()
    }

    /**
     * Copies every member into a new group with new ids. All copies share one colour index and
     * start at the same right-edge column on row 0, because resetGroupLayout is not called here.
     */
    fun duplicateGroup(groupID: UUID) {
        val groupWalls = _walls.value.filter { it.processorGroupID == groupID }
        if (groupWalls.isEmpty()) return
        val newGroupID = UUID.randomUUID()
        val newColorIndex = _walls.value.size  // next unused color slot
        val rightEdge = activeWalls.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: 0
        val copies = groupWalls.map { orig ->
            orig.copy(id = UUID.randomUUID(), name = "${orig.name.ifEmpty { "Screen" }} Copy",
                      processorGroupID = newGroupID, colorIndex = newColorIndex,
                      groupPanelCol = rightEdge, groupPanelRow = 0)
        }
        val updated = _walls.value.toMutableList(); updated.addAll(copies); _walls.value = updated
        markDirty()
    }

    // ── Gear helpers ──────────────────────────────────────────────────────────

    fun getCalculatedGearList(): List<GearItem> {
        // Gear is recomputed from the active walls and processor groups on every call. With
        // templates, the total amps, the socapex cable count and the unit setting feed template
        // evaluation.
        val calc = GearCalculator(activeWalls, processorGroups)
        return if (_gearTemplates.value.isEmpty()) {
            calc.calculate()
        } else {
            calc.evaluateTemplates(_gearTemplates.value, totalPowerAmps,
                totalSocapexCableCount, _useMetric.value)
        }
    }

    fun getGearList(): List<GearItem> {
        val list = getCalculatedGearList().toMutableList()
        // Manual additions get an insertionOrder counting up from 20000 in list order, and their
        // spare is zero.
        _manualAdditions.value.forEachIndexed { idx, addition ->
            list.add(GearItem(name = addition.itemName, category = addition.category,
                calculated = addition.qty, spare = 0,
                notes = "Added from ${addition.clientID} inventory",
                id = addition.id).apply { insertionOrder = 20000 + idx })
        }
        // Overrides are matched by item name and applied to the items in place, so a manual
        // addition with a matching name is overridden too. Null override fields leave the value
        // unchanged.
        return list.map { gi ->
            _gearOverrides.value[gi.name]?.let { override ->
                override.calculated?.let { gi.calculated = it }
                override.spare?.let { gi.spare = it }
            }
            gi
        }
    }

    /**
     * Null arguments keep the stored value, so a field cannot be reset to null here. Example: with
     * calculated 4 and spare 1 stored, calling with spare = 2 stores calculated 4 and spare 2.
     */
    fun setGearOverride(name: String, calculated: Int? = null, spare: Int? = null) {
        val existing = _gearOverrides.value[name] ?: GearOverride()
        val newOverride = GearOverride(calculated = calculated ?: existing.calculated, spare = spare ?: existing.spare)
        _gearOverrides.value = _gearOverrides.value + (name to newOverride)
        markDirty()
    }

    fun addManualAdditions(additions: List<ManualAddition>) {
        _manualAdditions.value = _manualAdditions.value + additions
        markDirty()
    }

    fun removeManualAddition(id: UUID) {
        _manualAdditions.value = _manualAdditions.value.filter { it.id != id }
        markDirty()
    }

    fun clearManualAdditionsAndOverrides() {
        _manualAdditions.value = emptyList()
        _gearOverrides.value = emptyMap()
        markDirty()
    }

    // ── Custom products ───────────────────────────────────────────────────────

    fun addCustomProduct(product: CustomProduct) {
        // Changes to custom products do not mark the project dirty.
        _customProducts.value = _customProducts.value + product
    }

    /**
     * Each wall using the product as its custom spec gets the updated copy, so its customSpec
     * matches the edited product.
     */
    fun updateCustomProduct(updated: CustomProduct) {
        _customProducts.value = _customProducts.value.map { if (it.id == updated.id) updated else it }
        _walls.value = _walls.value.map { w ->
            if (w.product == ProductType.CUSTOM && w.customSpec?.id == updated.id) w.copy(customSpec = updated) else w
        }
    }

    /**
     * Walls that used the deleted product switch to ProductType.GRAPHITE with no custom spec.
     */
    fun deleteCustomProduct(id: UUID) {
        _customProducts.value = _customProducts.value.filter { it.id != id }
        _walls.value = _walls.value.map { w ->
            if (w.product == ProductType.CUSTOM && w.customSpec?.id == id) w.copy(product = ProductType.GRAPHITE, customSpec = null) else w
        }
    }

    /**
     * Only additions still in the ADDITIONS category are looked up by item name in the client
     * inventory. A category that maps back to ADDITIONS leaves the entry unchanged, and no dirty
     * mark follows.
     */
    fun migrateManualAdditionCategories(inventory: ClientInventory) {
        _manualAdditions.value = _manualAdditions.value.map { addition ->
            if (addition.category != GearItem.GearCategory.ADDITIONS) return@map addition
            val raw = inventory.items[addition.itemName]?.category ?: ""
            val correct = GearItem.GearCategory.from(raw)
            if (correct != GearItem.GearCategory.ADDITIONS) addition.copy(category = correct) else addition
        }
    }
}
