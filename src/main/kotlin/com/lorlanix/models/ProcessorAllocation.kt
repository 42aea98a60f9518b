package com.lorlanix.models

import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.ui.screenDisplayName
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max

// ─────────────────────────────────────────────────────────────────────────────
// Processor allocation — derive units from wiring, apply user config.
// One unit = one physical processor (or one backup spare).
// ─────────────────────────────────────────────────────────────────────────────

/** Stable key for a processor GROUP — shared by every wall of that group.
 *  Groups are keyed by parent > group > wallID. */
fun processorGroupKey(parentID: UUID?, groupID: UUID?, primaryWallID: UUID): String =
    (parentID ?: groupID ?: primaryWallID).toString()

/** A processor's number, honoring an optional user override from
 *  [ProcessorConfig.displayNumber]; otherwise the automatic [autoNumber]. */
fun effectiveProcessorNumber(
    autoNumber: Int,
    groupKey: String,
    localIndex: Int,
    configs: List<ProcessorConfig>
): Double =
    configs.firstOrNull { it.groupKey == groupKey && it.localIndex == localIndex }
        ?.displayNumber ?: autoNumber.toDouble()

/** "3" for whole numbers, "3.5" for fractional — for headers and matrices. */
fun procNumLabel(n: Double): String =
    if (n % 1.0 == 0.0) n.toInt().toString() else n.toString()

/** The atomic unit for processor assignment — the wall bundle that is staged
 *  on a processor as one. Only the two group-wide modes (Unified / Mirror)
 *  bundle walls:
 *  - Unified/Mirror group → members, but ONLY when the group's first member
 *    has one of those modes set;
 *  - anything else (a wall without a processor group, or a group in another
 *    mode) → that wall alone. */
fun assignmentAtom(wall: ScreenWall, allWalls: List<ScreenWall>): List<ScreenWall> {
    val gid = wall.processorGroupID
        ?: return listOf(wall)             // no processor group — independently placeable
    val members = allWalls.filter {
        it.processorGroupID == gid && !it.isEmpty && !it.isProjector
    }
    val head = members.firstOrNull() ?: return listOf(wall)   // no live members in the group
    // Only group up where the group's head locks members together — Unified
    // or Mirror mode.
    val locked = head.groupUnifiedMode || head.groupMirrorMode
    return if (locked && members.isNotEmpty()) members else listOf(wall)
}

/** True when [wall] inherits its processor assignment from a locked group
 *  ([assignmentAtom] is the whole locked group). */
fun isLockedGroupMember(wall: ScreenWall, allWalls: List<ScreenWall>): Boolean =
    assignmentAtom(wall, allWalls).size > 1

/**
 * Derive the processor units from the walls' signal wiring. Each processor of
 * a group (base units plus backups) becomes a unit with its number, the pixel
 * crop of its screens taken from the wired panel coordinates, and the
 * screens' position on the unit's raster.
 *
 * Sub-screens sharing a parent are handled as one group on the parent's
 * processors.
 */
fun deriveProcessorUnits(
    allWalls: List<ScreenWall>,
    configs: List<ProcessorConfig> = emptyList()
): List<ProcessorUnit> {
    val units = mutableListOf<ProcessorUnit>()
    val seenGroups = mutableSetOf<UUID>()
    val seenParents = mutableSetOf<UUID>()
    var offset = 0

    for (wall in allWalls) {
        if (wall.isEmpty || wall.isProjector) continue

        // A sub-screen is content on its PARENT's processor — never its own.
        val parentID = wall.subgroupID
        val groupID = wall.processorGroupID
        val groupWalls: List<ScreenWall>
        if (parentID != null) {
            // A parent's group is built once, at its first live sub-screen. Later sub-screens with
            // the same parent are skipped so their units are not derived twice.
            if (!seenParents.add(parentID)) continue
            groupWalls = allWalls.filter {
                it.subgroupID == parentID && !it.isEmpty && !it.isProjector
            }
        } else if (groupID != null) {
            // Same dedupe as for parents. Every wall in the processor group is handled when the
            // first one is reached.
            if (!seenGroups.add(groupID)) continue
            groupWalls = allWalls.filter {
                it.processorGroupID == groupID && !it.isEmpty && !it.isProjector
            }
        } else {
            groupWalls = listOf(wall)
        }
        // This can be hit when every wall sharing the id is empty or a projector.
        if (groupWalls.isEmpty()) continue

        // Wiring owner — the first wall of the group.
        val primary = groupWalls.first()
        // Canvas-remap folding: when any wall of the group folds, each slice's
        // X is shifted by its wall's remap offset.
        val groupFolded = groupWalls.any { it.hasCanvasRemapFold }
        // A minimum of one processor is enforced, so a group with no base processors still gets a
        // unit.
        val base = max(1, WiringAutoRouter.baseProcessorCount(groupWalls))
        // The processor total is the greater of the base count and the full
        // processor count.
        val full = max(base, WiringAutoRouter.processorCount(groupWalls))
        val maxPixW = primary.processorType.maxPixelWidth
        val maxPixH = primary.processorType.maxPixelHeight
        val usablePorts = primary.usableProcessorPorts
        val procType = primary.processorType
        val wiring = primary.signalWiring
        val groupKey = processorGroupKey(parentID, groupID, primary.id)

        for (localIdx in 0 until full) {
            // This is kept apart from the effective number so that a unit still records its
            // automatic number when a config overrides its display number.
            val autoMain = offset + localIdx + 1
            val main = effectiveProcessorNumber(
                offset + localIdx + 1, groupKey, localIdx, configs
            )
            // Units past the base count are backups: unit base+k mirrors the
            // base unit k, whose effective number is the mirror relation.
            val mirrorsNumber: Double? = if (localIdx >= base) {
                // Backup unit base+k takes the effective number of main unit k, so a renumbered
                // main carries over to its mirror. For example, with offset 0 and base 2, local
                // unit 3 mirrors local unit 1, whose automatic number is 2.
                effectiveProcessorNumber(
                    offset + (localIdx - base) + 1, groupKey, localIdx - base, configs
                )
            } else null
            // This unit's config, for saved screen positions.
            val cfg = configs.firstOrNull {
                it.groupKey == groupKey && it.localIndex == localIdx
            }
            val unitAssignments = wiring?.assignments
                ?.filter { it.portID.processorIndex == localIdx }
                ?: emptyList()
            val portsUsed = unitAssignments.map { it.portID }.toSet().size
            val screenIDs = unitAssignments
                .flatMap { it.panelChain }
                .map { it.wallID }.toSet()

            // A group that is routed but has no chains on this processor yields a unit with no
            // screens. Only a group that is wholly unrouted spreads its walls onto every unit.
            val groupUnrouted = wiring == null || wiring.assignments.isEmpty()
            val unitWalls = if (screenIDs.isNotEmpty()) {
                groupWalls.filter { it.id in screenIDs }
            } else if (groupUnrouted) {
                // Whole group unrouted — every unit shows all its walls;
                // otherwise a unit without wiring shows none.
                groupWalls
            } else {
                emptyList()
            }

            val slices = unitWalls.map { sw ->
                val chain = unitAssignments
                    .filter { a -> a.panelChain.any { it.wallID == sw.id } }
                // Ports are counted as distinct port ids, so two chain entries on one port count
                // once.
                val ports = chain.map { it.portID }.toSet().size
                val myPanels = chain.flatMap { it.panelChain }.filter { it.wallID == sw.id }
                val cols = myPanels.map { it.col }
                val rows = myPanels.map { it.row }
                val minCol = cols.minOrNull()
                val maxCol = cols.maxOrNull()
                val minRow = rows.minOrNull()
                val maxRow = rows.maxOrNull()
                // A slice is cropped only when its panels cover fewer columns than the wall has.
                // For example, with columns 2..4 of a 6-panel wall at 128 px per panel, the width
                // is 3*128 = 384 and the source X is 256. A full-width chain keeps the wall's own
                // pixel width and source X 0.
                val colSliced = minCol != null &&
                    (maxCol!! - minCol + 1) < sw.widthPanels
                val rowSliced = minRow != null &&
                    (maxRow!! - minRow + 1) < sw.heightRows
                WallSlice(
                    wall = sw,
                    ports = ports,
                    widthPx = if (colSliced) (maxCol!! - minCol!! + 1) * sw.pixelsWide
                              else sw.pixelWidth,
                    leftPx = sw.groupPanelCol +
                        (if (groupFolded) sw.canvasRemapShiftX else 0) +
                        (minCol?.times(sw.pixelsWide) ?: 0),
                    srcXpx = if (colSliced) minCol!! * sw.pixelsWide else 0,
                    heightPx = if (rowSliced) (maxRow!! - minRow!! + 1) * sw.pixelsTall
                               else sw.pixelHeight,
                    topPx = sw.groupPanelRow + (minRow?.times(sw.pixelsTall) ?: 0),
                    srcYpx = if (rowSliced) minRow!! * sw.pixelsTall else 0
                )
            }
            // Screens are shifted so the leftmost and topmost slice sit at raster 0 on this unit.
            // An empty unit falls back to 0.
            val unitMinX = slices.minOfOrNull { it.leftPx } ?: 0
            val unitMinY = slices.minOfOrNull { it.topPx } ?: 0

            val unitScreens = slices.flatMap { sl ->
                val sw = sl.wall
                // Saved spot (unit-local raster px) wins over derived compaction.
                val saved = cfg?.positionOf(sw.id.toString())
                // A full-width slice of a canvas-remap wall becomes one box per
                // remap tile; only the first tile carries the slice's ports.
                if (sw.hasCanvasRemapFold && sl.srcXpx == 0 &&
                    sl.widthPx == sw.pixelWidth
                ) {
                    val tiles = canvasRemapTiles(listOf(sw), allWalls)
                    val tMinX = tiles.minOf { it.canvasX }
                    val tMinY = tiles.minOf { it.canvasY }
                    val baseX = sl.leftPx - unitMinX
                    // The tile Y offset is taken from the wall's group row and not from the
                    // slice's row offset. Saved positions are not applied to tiles.
                    val baseY = sw.groupPanelRow - unitMinY
                    tiles.mapIndexed { ti, t ->
                        ProcUnitScreen(
                            sw.id,
                            t.label,
                            sw.colorIndex,
                            t.pixelWidth,
                            t.pixelHeight,
                            sw.pixelsWide,
                            sw.pixelsTall,
                            0,
                            rasterX = baseX + (t.canvasX - tMinX),
                            rasterY = baseY + (t.canvasY - tMinY),
                            portsOnUnit = if (ti == 0) sl.ports else 0
                        )
                    }
                } else listOf(ProcUnitScreen(
                    sw.id,
                    screenDisplayName(sw, allWalls),
                    sw.colorIndex,
                    sl.widthPx,
                    sl.heightPx,
                    sw.pixelsWide,
                    sw.pixelsTall,
                    sl.srcXpx,
                    sl.srcYpx,
                    rasterX = saved?.x ?: (sl.leftPx - unitMinX),
                    rasterY = saved?.y ?: (sl.topPx - unitMinY),
                    portsOnUnit = sl.ports
                ))
            }

            // The trailing null is the clone number. It is filled in after hand assignment, once
            // clone parents can be resolved.
            units.add(ProcessorUnit(
                main,
                autoMain.toDouble(),
                procType,
                maxPixW,
                maxPixH,
                portsUsed,
                usablePorts,
                unitScreens,
                groupKey,
                localIdx,
                mirrorsNumber,
                null
            ))
        }
        // Numbering advances by the base count only, so backup units do not reserve numbers of
        // their own. For example, a group with base 2 and full 4 takes mains 1 and 2, and the next
        // group starts at 3.
        offset += base
    }
    // The hand plan is applied before clone views are added, so ghosts mirror each unit's screens
    // after re-staging.
    val handApplied = applyHandAssignment(units, configs)
    // ── Clone views ──────────────────────────────────────────────────────────
    // Every unit gets ghost copies of the real (non-ghost) screens of its
    // clone parent and of the units cloned from it.
    if (configs.none { it.cloneParentKey != null }) return handApplied
    fun uKey(u: ProcessorUnit) = "${u.groupKey}#${u.localIndex}"
    fun pKey(u: ProcessorUnit) =
        configs.firstOrNull {
            it.groupKey == u.groupKey && it.localIndex == u.localIndex
        }?.cloneParentKey
    val byKey = handApplied.associateBy { uKey(it) }
    return handApplied.map { u ->
        val parent = pKey(u)?.let { byKey[it] }
        // Companions are the units whose config names this unit as clone parent, so ghosts flow
        // both ways between parent and clones.
        val companions = handApplied.filter { pKey(it) == uKey(u) }
        val ghosts = (listOfNotNull(parent) + companions)
            .flatMap { it.screens.filter { s -> !s.isGhost } }
            .map { it.copy(isGhost = true) }
        u.copy(
            screens = u.screens + ghosts,
            // The clone parent's number, if this unit is a clone.
            cloneOfNumber = parent?.number
        )
    }
}

/** Identity of a unit as used by the hand plan. */
fun processorUnitKey(groupKey: String, localIndex: Int): String = "$groupKey#$localIndex"

/** Identity of one panel-chain assignment on a wall. */
fun portLabelKey(wallID: UUID, portID: XDPortID): String =
    "$wallID|${portID.processorIndex}|${portID.xdSection.rawValue}|${portID.portNumber}"

/** The wiring-owner wall for [wall]: the parent for a sub-screen chip, else
 *  the processor group's primary. */
private fun wiringOwnerFor(wall: ScreenWall, allWalls: List<ScreenWall>): ScreenWall {
    wall.subgroupID?.let { pid ->
        return allWalls.firstOrNull {
            it.subgroupID == pid && !it.isEmpty && !it.isProjector
        } ?: wall
    }
    wall.processorGroupID?.let { gid ->
        return allWalls.firstOrNull {
            it.processorGroupID == gid && !it.isEmpty && !it.isProjector
        } ?: wall
    }
    return wall
}

/**
 * Which physical port EACH panel-chain assignment should be (re)labelled to
 * under the current HAND plan. Main chains take the processor's free slots in
 * order; a backup chain mirrors its main chain's section family + number.
 * Empty when nothing is hand-assigned. Keyed by [portLabelKey].
 */
fun handAssignedPortLabels(
    allWalls: List<ScreenWall>,
    configs: List<ProcessorConfig>
): Map<String, ProcPortLabel> {
    // This mirrors the guard in applyHandAssignment. With no planned screens the result is empty.
    if (configs.none { it.includedScreens.isNotEmpty() }) return emptyMap()
    val units = deriveProcessorUnits(allWalls, configs)
    val result = mutableMapOf<String, ProcPortLabel>()
    for (u in units.filter { !it.isBackup && it.stagedWallIDs.isNotEmpty() }) {
        val owner = allWalls.firstOrNull {
            !it.isEmpty && !it.isProjector &&
                processorGroupKey(it.subgroupID, it.processorGroupID, it.id) == u.groupKey
        } ?: continue
        // Slots this processor already uses in the host wiring; new labels go
        // to the remaining slots in the router's port order.
        val takenSlots = owner.signalWiring?.assignments
            ?.filter { it.portID.processorIndex == u.localIndex }
            ?.map { it.portID.xdSection to it.portID.portNumber }
            ?.toMutableSet()
            ?: mutableSetOf()
        // The sequence is taken for a single processor, so slots are per-processor section/number
        // pairs. The processor index is set from the unit below.
        val freeSlots = WiringAutoRouter.makeSignalPortSequence(u.processorType, 1)
            .filterNot { (it.xdSection to it.portNumber) in takenSlots }
            .toMutableList()
        // The backup unit mirroring this one, if any.
        val backup = units.firstOrNull {
            // The backup is found by its mirror number, so it follows the effective number,
            // overrides included.
            it.isBackup && it.mirrorsNumber == u.number
        }
        val backupNo = backup?.number
        for (wallID in u.stagedWallIDs) {
            val assignedWall = allWalls.firstOrNull { it.id == wallID } ?: continue
            val ownerWall = wiringOwnerFor(assignedWall, allWalls)
            // Walls with no wiring on their owner are skipped and get no labels.
            val myAssignments = ownerWall.signalWiring?.assignments?.filter { a ->
                a.panelChain.any { it.wallID == wallID }
            } ?: continue
            // Only chains in the MAIN block (processor index < base) take free
            // slots; backup chains are matched to their main chain by the
            // panels they cover.
            val group = allWalls.filter {
                !it.isEmpty && !it.isProjector &&
                    processorGroupKey(it.subgroupID, it.processorGroupID, it.id) ==
                        processorGroupKey(
                            assignedWall.subgroupID, assignedWall.processorGroupID,
                            assignedWall.id)
            }.ifEmpty { listOf(assignedWall) }
            val baseHere = max(1, WiringAutoRouter.baseProcessorCount(group))
            // Main and backup chains are split by the base count of the assigned wall's own group,
            // which can differ from the unit's group.
            val mains = myAssignments.filter { it.portID.processorIndex < baseHere }
            val backups = myAssignments - mains.toSet()
            val newPortBySig = mutableMapOf<String, XDPortID>()
            for (a in mains) {
                // When the free slots run out, the remaining main chains keep their current port
                // and get no label. The free slots are shared across every wall on this unit.
                val slot = freeSlots.removeFirstOrNull() ?: break
                val newPort = XDPortID(u.localIndex, slot.xdSection, slot.portNumber)
                result[portLabelKey(wallID, a.portID)] = ProcPortLabel(u.number, newPort)
                newPortBySig[chainSignature(a.panelChain)] = newPort
            }
            for (a in backups) {
                // Chains are matched by an order-independent panel signature. A backup with no
                // matching main keeps its old port, relabelled to the backup number.
                val mapped = newPortBySig[chainSignature(a.panelChain)]
                val mirrored = if (mapped != null) {
                    // Backup mirrors its main's section family (A→B, C→D)
                    // on its own processor, plus its number.
                    val sec = if (u.processorType.usesXDBoxes) {
                        // Only XD-box processors swap sections. Other types reuse the main's
                        // section.
                        when (mapped.xdSection) {
                            XDSection.A -> XDSection.B
                            XDSection.C -> XDSection.D
                            else -> mapped.xdSection
                        }
                    } else mapped.xdSection
                    // The backup unit's processor index goes with its number; without a backup
                    // unit the chain's own index is kept.
                    XDPortID(backup?.localIndex ?: a.portID.processorIndex, sec, mapped.portNumber)
                } else a.portID
                result[portLabelKey(wallID, a.portID)] =
                    ProcPortLabel(backupNo ?: u.number, mirrored)
            }
        }
    }
    return result
}

/**
 * Per-processor-group delta between the units derived without the hand plan
 * and the units derived with it: the change in processor count and in
 * distribution boxes. Keyed by the group key ([processorGroupKeyOf]); empty
 * when nothing differs.
 */
fun handAssignmentDeltas(
    allWalls: List<ScreenWall>,
    configs: List<ProcessorConfig>
): Map<String, HandAssignmentDelta> {
    if (configs.none { it.includedScreens.isNotEmpty() }) return emptyMap()
    // The baseline is derived with every plan stripped but all other config kept, so the delta
    // isolates the hand plan's effect.
    val before = deriveProcessorUnits(
        allWalls, configs.map { it.copy(includedScreens = emptyList()) }
    )
    val after = deriveProcessorUnits(allWalls, configs)
    fun boxes(u: ProcessorUnit) =
        if (!u.processorType.usesDistributionBoxes) 0 else {
            val per = u.processorType.portsPerDistributionBox ?: 0
            // The number of boxes is rounded up. For example, 5 ports at 4 per box need 2 boxes. A
            // type with no per-box count yields 0.
            if (per <= 0 || u.portsUsed <= 0) 0 else ceil(u.portsUsed / per.toDouble()).toInt()
        }
    val out = mutableMapOf<String, HandAssignmentDelta>()
    val keys = (before.map { it.groupKey } + after.map { it.groupKey }).toSet()
    for (k in keys) {
        val b = before.filter { it.groupKey == k }
        val a = after.filter { it.groupKey == k }
        val d = HandAssignmentDelta(
            processors = a.size - b.size,
            distributionBoxes = a.sumOf { boxes(it) } - b.sumOf { boxes(it) }
        )
        // Groups whose counts are unchanged are left out, so an empty map means the plan changes
        // nothing.
        if (d.processors == 0 && d.distributionBoxes == 0) continue
        out[k] = d
    }
    return out
}

/** Group key for a wall set — the same key [deriveProcessorUnits] stamps on
 *  its units, derived from the first non-empty, non-projector wall. */
fun processorGroupKeyOf(walls: List<ScreenWall>): String? {
    val primary = walls.firstOrNull { !it.isEmpty && !it.isProjector } ?: return null
    return processorGroupKey(primary.subgroupID, primary.processorGroupID, primary.id)
}

/** A panel-chain signature independent of chain order (sorted panel
 *  coordinates), so a backup chain can be matched to its main chain. */
private fun chainSignature(chain: List<PanelCoord>): String =
    chain.map { "${it.wallID}:${it.col},${it.row}" }.sorted().joinToString("|")

/**
 * Fold the user's hand staging into [units]: every unit KEEPS the screens the
 * plan hosts on it (or that the plan doesn't mention; a backup follows its
 * primary's host) and receives the planned screens that other units gave up,
 * from the pool of its own kind (primary or backup). Incoming slices are
 * placed at the config's saved position, else appended to the right of the
 * kept screens at Y 0.
 *
 * Port counts drop by the ports of lost screens and grow by those of incoming
 * ones. A unit emptied by the plan is dropped, together with its backup.
 */
private fun applyHandAssignment(
    units: List<ProcessorUnit>,
    configs: List<ProcessorConfig>
): List<ProcessorUnit> {
    if (configs.none { it.includedScreens.isNotEmpty() }) return units
    // Plan: screen → host unit key (first claiming config wins).
    val hostOf = linkedMapOf<String, String>()
    for (c in configs) for (w in c.includedScreens) {
        // When several configs list the same screen, the first config in list order hosts it and
        // later claims are ignored for keep/lose decisions.
        if (w !in hostOf) hostOf[w] = processorUnitKey(c.groupKey, c.localIndex)
    }
    fun keyOf(u: ProcessorUnit) = processorUnitKey(u.groupKey, u.localIndex)
    // Primary unit key → key of the backup mirroring it.
    val backupOfPrimary = units.filter { it.isBackup }.mapNotNull { b ->
        units.firstOrNull { !it.isBackup && it.number == b.mirrorsNumber }
            ?.let { p -> keyOf(p) to keyOf(b) }
    }.toMap()
    val primaryOfBackup = backupOfPrimary.entries.associate { (p, b) -> b to p }
    // A backup follows ITS primary's host: a screen planned onto a primary
    // belongs to that primary's backup.
    fun targetFor(u: ProcessorUnit, s: ProcUnitScreen): String? {
        // A screen the plan does not mention stays on whatever unit currently holds it.
        val host = hostOf[s.wallID.toString()] ?: return keyOf(u)
        // A backup whose target primary has no backup yields null. That screen then counts as lost
        // from this backup.
        return if (u.isBackup) backupOfPrimary[host] else host
    }

    val keptByKey = linkedMapOf<String, List<ProcUnitScreen>>()
    val lostByKey = linkedMapOf<String, List<ProcUnitScreen>>()
    val freePrimary = linkedMapOf<String, MutableList<ProcUnitScreen>>()   // wallID → slices
    val freeBackup = linkedMapOf<String, MutableList<ProcUnitScreen>>()
    for (u in units) {
        // Ghost screens are excluded here. They are only added afterwards, from the final units.
        val own = u.screens.filter { !it.isGhost }
        val keep = own.filter { s -> targetFor(u, s) == keyOf(u) }
        val lost = own - keep.toSet()
        keptByKey[keyOf(u)] = keep
        lostByKey[keyOf(u)] = lost
        for (s in lost) {
            val pool = if (u.isBackup) freeBackup else freePrimary
            // Lost slices are pooled by wall id, and backups draw only from the backup pool, so a
            // primary never receives a backup's slices.
            pool.getOrPut(s.wallID.toString()) { mutableListOf() }.add(s)
        }
    }
    val rebuilt = units.map { u ->
        val k = keyOf(u)
        val kept = keptByKey[k].orEmpty()
        val lost = lostByKey[k].orEmpty()
        // A backup reads its plan from its primary's config.
        val cfgKey = if (u.isBackup) primaryOfBackup[k] ?: k else k
        val cfg = configs.firstOrNull {
            processorUnitKey(it.groupKey, it.localIndex) == cfgKey
        }
        val pool = if (u.isBackup) freeBackup else freePrimary
        // Incoming = planned screens hosted here (first claim wins) and not already kept, in the
        // ORDER nominated.
        val wanted = cfg?.includedScreens.orEmpty()
            .filter { wid -> hostOf[wid] == cfgKey && kept.none { it.wallID.toString() == wid } }
        // Append to the right of the kept screens, unless the config already
        // positioned this wall.
        var cursorX = kept.maxOfOrNull { it.rasterX + it.pixelWidth } ?: 0
        val incoming = mutableListOf<ProcUnitScreen>()
        for (wid in wanted) {
            val slices = pool[wid] ?: continue
            if (slices.isEmpty()) continue
            // Normalize the wall's slice block to (0,0) so re-seeding stays
            // relative to the cursor.
            val minX = slices.minOf { it.rasterX }
            val minY = slices.minOf { it.rasterY }
            val saved = cfg?.positionOf(wid)
            val baseX = saved?.x ?: cursorX
            val baseY = saved?.y ?: 0
            for (s in slices) incoming += s.copy(
                rasterX = baseX + (s.rasterX - minX),
                rasterY = baseY + (s.rasterY - minY)
            )
            // Only automatically placed blocks advance the cursor. A saved position places its
            // block without shifting the next one.
            if (saved == null) cursorX = baseX + (slices.maxOf { it.rasterX + it.pixelWidth } - minX)
        }
        // Ports move with the slices. For example, 6 used, minus a lost slice worth 2, plus an
        // incoming slice worth 3, gives 7. The result is clamped at zero.
        val newPorts = (u.portsUsed - lost.sumOf { it.portsOnUnit } +
            incoming.sumOf { it.portsOnUnit }).coerceAtLeast(0)
        u.copy(
            portsUsed = newPorts,
            screens = kept + incoming,
            // What was re-staged onto this unit, and whether the plan changed it.
            stagedWallIDs = incoming.map { it.wallID }.toSet(),
            editedByPlan = incoming.isNotEmpty() || lost.isNotEmpty()
        )
    }
    // A unit fully emptied by the plan is dropped, along with its backup.
    val emptiedKeys = rebuilt
        .filter { it.screens.isEmpty() && lostByKey[keyOf(it)]
            ?.isNotEmpty() == true }
        .map { keyOf(it) }
        .toSet()
    // The backup of an emptied primary is dropped even when it still holds screens.
    val orphanBackups = backupOfPrimary.filterKeys { it in emptiedKeys }.values.toSet()
    return rebuilt.filterNot {
        keyOf(it) in emptiedKeys ||
            keyOf(it) in orphanBackups
    }
}

/** The part of one wall that a unit's chains cover, in wall and group pixels. */
private data class WallSlice(
    val wall: ScreenWall,
    val ports: Int,
    val widthPx: Int,
    val leftPx: Int,
    val srcXpx: Int,
    val heightPx: Int,
    val topPx: Int,
    val srcYpx: Int
)
