/*
 * Turns a list of screen walls into signal and power wiring. Panels are placed on an absolute
 * column/row grid and ordered by the routing mode. They are packed greedily into chains under a
 * per-port pixel budget or a per-circuit watt budget, and the chains are mapped onto processor
 * ports or distro circuits. Signal routing first divides the columns into processor zones
 * (procZoneRanges, manualSplitCol), packs each zone panel by panel or by whole columns or row
 * scans with serpentine reversal, then maps the chains through a port sequence chosen by
 * redundancy and processor type. Power routing packs columns or rows by watts and fills 6 circuits
 * per socapex output and 8 outputs per distro. The first wall in the list supplies the group-wide
 * settings throughout.
 */
package com.lorlanix.routing

import com.lorlanix.models.HeliosPortID
import com.lorlanix.models.HeliosRedundancyMode
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PortFormula
import com.lorlanix.models.PowerDistro
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalPortAssignment
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.True1Circuit
import com.lorlanix.models.WiringRoutingMode
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import java.util.UUID
import kotlin.math.roundToInt

// MARK: - WiringAutoRouter
//
// Automatically generates signal and power wiring assignments for a set of walls.
// All methods are pure functions that return wiring data structs.

object WiringAutoRouter {

    // ── RESULT TYPES ──────────────────────────────────────────────────────────

    private data class AbsPanel(val absCol: Int, val absRow: Int, val coord: PanelCoord)

    /**
     * groups is ports, then the row scans or columns in each port, then the panels in each scan.
     * portsPerZone is the port count of the first zone only and is at least 1.
     * makeRowMajorPortSequence and makeRowMajorPrimaryPortSequence use it to size their zone
     * slots.
     */
    data class RowMajorResult(val groups: List<List<List<PanelCoord>>>, val portsPerZone: Int)

    // ── SIGNAL ROUTING ────────────────────────────────────────────────────────

    fun autoRouteSignal(
        walls: List<ScreenWall>,
        mode: WiringRoutingMode = WiringRoutingMode.BR_COL_MAJOR,
        ignoreBudget: Boolean = false
    ): SignalWiringData {
        /**
         * An empty wall list yields empty wiring. Otherwise the first wall supplies every
         * group-wide setting read below: redundancy, processor type, pixel budget, port formula
         * and split position.
         */
        val primary = walls.firstOrNull() ?: return SignalWiringData()
        /**
         * If the first wall is empty, the result is empty even when later walls have panels.
         */
        if (primary.isEmpty) return SignalWiringData()

        /**
         * Several walls that are neither unified nor mirrored are routed wall by wall. A single
         * wall, or a unified or mirrored group, continues here as one canvas.
         */
        if (walls.size > 1 && !primary.groupUnifiedMode && !primary.groupMirrorMode)
            return autoRouteSignalNonUnified(walls, mode, ignoreBudget)

        /**
         * redundancy pairs each chain with a reversed copy on a backup port. processorRedundancy
         * instead clones every assignment onto extra processors after all routing is done.
         */
        val isRedundant = primary.redundancy
        val isProcessorRedundant = primary.processorRedundancy
        /**
         * This is the base count without backup processors, so backup processor indices start at
         * procCount.
         */
        val procCount = sx40BaseCount(walls)
        val procType = primary.processorType
        /**
         * The budget is halved, not Int.MAX_VALUE, so that a running total at the budget plus one
         * more item no larger than the budget still fits in an Int. With ignoreBudget every whole
         * column or row scan fits into one port.
         */
        val pixelBudget = if (ignoreBudget) Int.MAX_VALUE / 2 else primary.maxPixelsPerPort
        /**
         * The map is keyed by the UUID string because every packer looks walls up with
         * coord.wallID.toString().
         */
        val wallMap = walls.associateBy { it.id.toString() }
        /**
         * Columns are built even in row-major mode because processor zones are always column
         * ranges. The row order inside a zone is produced later by rowMajorPortGroups. The sort
         * inside panelsByColumn already applies the mode's left/right and top/bottom start.
         */
        val columnGroups = panelsByColumn(walls, mode)
        val assignments = mutableListOf<SignalPortAssignment>()
        // Panel Pack applies to all processor types except Helios
        val useMostEfficientPack = primary.portFormula == PortFormula.MOST_EFFICIENT
                && !procType.usesHeliosSwitches

        /**
         * The column-major and row-major branches differ only in how chains are packed and which
         * port sequences they use. The zone split and the redundancy clone are shared.
         */
        if (mode.isColumnMajor) {
            // ── COLUMN-MAJOR: Panel Pack or Column Groups by processor zone ────
            val totalCols = columnGroups.size
            // Each processor gets a contiguous range of column indices. For example, 10 columns on
            // 3 processors give 0..3, 4..6 and 7..9.
            val zoneRanges = procZoneRanges(walls, totalCols, procCount)

            for (procIdx in 0 until procCount) {
                // getOrNull skips a processor index that has no range.
                val zone = zoneRanges.getOrNull(procIdx) ?: continue
                val start = zone.first
                // end is exclusive for subList. An empty range such as 2 until 2 gives start ==
                // end.
                val end = zone.last + 1
                // A processor with no columns is skipped. This happens when there are more
                // processors than columns: 2 columns on 3 processors leave the third range at 2
                // until 2.
                if (start >= totalCols) continue
                // subList is a view of columnGroups, so the zone keeps the column order and
                // direction that panelsByColumn produced.
                val zoneColumns = columnGroups.subList(start, end)

                // ── Panel Pack path (MOST_EFFICIENT) ──
                if (useMostEfficientPack) {
                    // Panel pack ignores column boundaries, so a chain can end part-way down a
                    // column and the next chain continues from there.
                    val portChains = greedyPanelPackPixels(zoneColumns, wallMap, pixelBudget)
                    when {
                        // Branch order matters. The redundant cases are tested first, and each
                        // later branch assumes that redundancy is off.
                        isRedundant && procType.usesXDBoxes -> {
                            // Up to 10 chains use section A only; more chains are split evenly
                            // between A and C. Each primary's reversed backup goes to the same
                            // port number on B or D. For example, 14 chains become A1–A7 and
                            // C1–C7, with backups on B1–B7 and D1–D7.
                            val primarySeq = makeBalancedRedundantPrimarySequence(portChains.size)
                            for ((idx, chain) in portChains.withIndex()) {
                                // The sequence holds at most 10 ports per section, so chains
                                // beyond its length receive no port.
                                if (idx >= primarySeq.size) break
                                val pID = XDPortID(procIdx, primarySeq[idx].xdSection, primarySeq[idx].portNumber)
                                assignments.add(SignalPortAssignment(pID, chain))
                                // The backup carries the same panels in reverse order, so that
                                // port feeds the chain from its far end.
                                assignments.add(SignalPortAssignment(redundantPortID(pID), chain.reversed()))
                            }
                        }
                        isRedundant && procType.usesHeliosSwitches ->
                            appendHeliosRedundantAssignments(portChains, procIdx, primary.heliosRedundancyMode, assignments)
                        // For processors without XD boxes, each chain takes an adjacent pair on
                        // section A: odd port for the primary, even port for the backup. Chain 0
                        // gets ports 1 and 2, and chain 1 gets ports 3 and 4. The loop stops once
                        // a pair would pass portsPerUnit, so at most portsPerUnit / 2 chains are
                        // placed.
                        isRedundant && !procType.usesXDBoxes -> {
                            for ((idx, chain) in portChains.withIndex()) {
                                val oddPort = idx * 2 + 1
                                if (oddPort + 1 > procType.portsPerUnit) break
                                assignments.add(SignalPortAssignment(XDPortID(procIdx, XDSection.A, oddPort), chain))
                                assignments.add(SignalPortAssignment(XDPortID(procIdx, XDSection.A, oddPort + 1), chain.reversed()))
                            }
                        }
                        // The number of sections depends on the chain count, with ports spread
                        // evenly. For example, 25 chains use A, B and C with 9, 8 and 8 ports.
                        procType.usesXDBoxes -> {
                            val portSeq = makeBalancedNonRedundantSequence(portChains.size)
                            for ((idx, chain) in portChains.withIndex()) {
                                if (idx >= portSeq.size) break
                                assignments.add(SignalPortAssignment(XDPortID(procIdx, portSeq[idx].xdSection, portSeq[idx].portNumber), chain))
                            }
                        }
                        procType.usesHeliosSwitches -> {
                            val portSeq = makeHeliosPortSequence()
                            for ((idx, chain) in portChains.withIndex()) {
                                if (idx >= portSeq.size) break
                                val p = portSeq[idx]
                                assignments.add(HeliosPortID(procIdx, p.switchNum, p.portNumber).makeAssignment(chain))
                            }
                        }
                        else -> {
                            // The sequence is built for processor 0 only: A1 up to portsPerUnit,
                            // or A–D 1–10 for XD boxes. Only its section and port number are used,
                            // and procIdx is applied here.
                            val portSeq = makeSignalPortSequence(procType, processorCount = 1)
                            for ((idx, chain) in portChains.withIndex()) {
                                if (idx >= portSeq.size) break
                                assignments.add(SignalPortAssignment(XDPortID(procIdx, portSeq[idx].xdSection, portSeq[idx].portNumber), chain))
                            }
                        }
                    }
                    // Skips the column-groups path below for this processor.
                    continue
                }

                // ── Standard Column Groups path ────
                // Build serpentine chains: every second column within a port is reversed.
                val result = greedyColumnGroupsPixels(zoneColumns, wallMap, pixelBudget, fullRasterSlots = false,
                    stackedSplitBudget = if (procType.usesHeliosSwitches) pixelBudget / 2 else null)
                // greedyColumnGroupsPixels returns ports made of whole columns. For Helios, a
                // column larger than the budget is split into pieces of at most half the budget.
                // Each port's columns are flattened into one serpentine chain: columns [a,b],
                // [c,d] and [e,f] become a, b, d, c, e, f.
                val portChains = result.map { portCols ->
                    val chain = portCols.toMutableList()
                    // The index counts columns within one port, so every port starts its first
                    // column in the direction set by the mode's startTop.
                    for (i in chain.indices) { if (i % 2 == 1) chain[i] = chain[i].reversed() }
                    chain.flatten()
                }

                when {
                    // The port mapping in these branches is the same as in the panel pack branch
                    // above. Only the way the chains were built differs.
                    isRedundant && procType.usesXDBoxes -> {
                        val primarySeq = makeBalancedRedundantPrimarySequence(portChains.size)
                        for ((idx, chain) in portChains.withIndex()) {
                            if (idx >= primarySeq.size) break
                            val pID = XDPortID(procIdx, primarySeq[idx].xdSection, primarySeq[idx].portNumber)
                            assignments.add(SignalPortAssignment(pID, chain))
                            assignments.add(SignalPortAssignment(redundantPortID(pID), chain.reversed()))
                        }
                    }
                    // Helios chains reach this path because panel pack is never used for Helios.
                    // The switch layout of primaries and backups follows heliosRedundancyMode.
                    isRedundant && procType.usesHeliosSwitches -> {
                        appendHeliosRedundantAssignments(portChains, procIdx, primary.heliosRedundancyMode, assignments)
                    }
                    isRedundant && !procType.usesXDBoxes -> {
                        for ((idx, chain) in portChains.withIndex()) {
                            val oddPort = idx * 2 + 1
                            if (oddPort + 1 > procType.portsPerUnit) break
                            assignments.add(SignalPortAssignment(XDPortID(procIdx, XDSection.A, oddPort), chain))
                            assignments.add(SignalPortAssignment(XDPortID(procIdx, XDSection.A, oddPort + 1), chain.reversed()))
                        }
                    }
                    procType.usesXDBoxes -> {
                        val portSeq = makeBalancedNonRedundantSequence(portChains.size)
                        for ((idx, chain) in portChains.withIndex()) {
                            if (idx >= portSeq.size) break
                            val pID = XDPortID(procIdx, portSeq[idx].xdSection, portSeq[idx].portNumber)
                            assignments.add(SignalPortAssignment(pID, chain))
                        }
                    }
                    // Chains fill switch 1 ports 1–12, then switch 2, and so on, up to 96 chains
                    // per processor. Any further chains get no port.
                    procType.usesHeliosSwitches -> {
                        val portSeq = makeHeliosPortSequence()
                        for ((idx, chain) in portChains.withIndex()) {
                            if (idx >= portSeq.size) break
                            val p = portSeq[idx]
                            assignments.add(HeliosPortID(procIdx, p.switchNum, p.portNumber).makeAssignment(chain))
                        }
                    }
                    else -> {
                        val portSeq = makeSignalPortSequence(procType, processorCount = 1)
                        for ((idx, chain) in portChains.withIndex()) {
                            if (idx >= portSeq.size) break
                            val pID = XDPortID(procIdx, portSeq[idx].xdSection, portSeq[idx].portNumber)
                            assignments.add(SignalPortAssignment(pID, chain))
                        }
                    }
                }
            }
        } else {
            // ── ROW-MAJOR: Panel Pack or Column Groups by processor zone ────
            val totalCols = columnGroups.size
            // Zones are split by column exactly as in column-major mode, so each processor covers
            // full-height column bands. Its row scans run only across its own columns.
            val zoneRanges = procZoneRanges(walls, totalCols, procCount)

            for (procIdx in 0 until procCount) {
                val zone = zoneRanges.getOrNull(procIdx) ?: continue
                val start = zone.first
                val end = zone.last + 1
                if (start >= totalCols) continue
                val zoneColumns = columnGroups.subList(start, end)

                // ── Panel Pack path (MOST_EFFICIENT) ───────────────────────
                val portChains: List<List<PanelCoord>>
                // With panel pack, portsPerZone equals the total chain count, so the row-major
                // sequences below treat all chains as a single zone.
                val portsPerZone: Int
                if (useMostEfficientPack) {
                    portChains = greedyPanelPackPixels(zoneColumns, wallMap, pixelBudget)
                    portsPerZone = portChains.size
                } else {
                    // ── Standard Column Groups path ───────────────────────────
                    val result = rowMajorPortGroups(zoneColumns, wallMap, pixelBudget, fullRasterSlots = false)
                    // Only the first zone's port count is used. Later zones are mapped through the
                    // same slot size.
                    portsPerZone = result.portsPerZone
                    // Each group here is a list of row scans. Odd scans within a port are
                    // reversed, so scans [a,b,c] and [d,e,f] become a, b, c, f, e, d.
                    portChains = result.groups.map { portCols ->
                        val chain = portCols.toMutableList()
                        for (i in chain.indices) { if (i % 2 == 1) chain[i] = chain[i].reversed() }
                        chain.flatten()
                    }
                }

                when {
                    // totalPorts is the chain count for multi-wall groups and unbounded for a
                    // single wall. So a single wall always uses zone slots on A and C, while a
                    // group with at most 10 chains uses A1–An. With portsPerZone 3 there are 3
                    // slots per section, giving A1–A9 and then C1–C9. Backups go to B or D.
                    isRedundant && procType.usesXDBoxes -> {
                        val primarySeq = makeRowMajorPrimaryPortSequence(
                            portsPerZone, processorCount = 1,
                            totalPorts = if (walls.size > 1) portChains.size else Int.MAX_VALUE
                        )
                        for ((idx, chain) in portChains.withIndex()) {
                            if (idx >= primarySeq.size) break
                            val pID = XDPortID(procIdx, primarySeq[idx].xdSection, primarySeq[idx].portNumber)
                            assignments.add(SignalPortAssignment(pID, chain))
                            assignments.add(SignalPortAssignment(redundantPortID(pID), chain.reversed()))
                        }
                    }
                    isRedundant && procType.usesHeliosSwitches -> {
                        appendHeliosRedundantAssignments(portChains, procIdx, primary.heliosRedundancyMode, assignments)
                    }
                    // This uses the same odd/even pairing on section A as the column-major path.
                    isRedundant && !procType.usesXDBoxes -> {
                        for ((idx, chain) in portChains.withIndex()) {
                            val oddPort = idx * 2 + 1
                            if (oddPort + 1 > procType.portsPerUnit) break
                            assignments.add(SignalPortAssignment(XDPortID(procIdx, XDSection.A, oddPort), chain))
                            assignments.add(SignalPortAssignment(XDPortID(procIdx, XDSection.A, oddPort + 1), chain.reversed()))
                        }
                    }
                    // Non-redundant Helios chains fill the switches in order, 12 ports per switch.
                    procType.usesHeliosSwitches -> {
                        val portSeq = makeHeliosPortSequence()
                        for ((idx, chain) in portChains.withIndex()) {
                            if (idx >= portSeq.size) break
                            val p = portSeq[idx]
                            assignments.add(HeliosPortID(procIdx, p.switchNum, p.portNumber).makeAssignment(chain))
                        }
                    }
                    else -> {
                        // Non-redundant XD boxes are handled here, since there is no separate XD
                        // branch in row-major mode. Each zone slot takes portsPerZone ports on A
                        // and then the same ports on B. With portsPerZone 2 that gives A1, A2, B1,
                        // B2, A3, A4, B3, B4, and so on, and then the same on C and D. Other
                        // processors get the plain signal port sequence.
                        val portSeq = makeRowMajorPortSequence(portsPerZone, procType, processorCount = 1)
                        for ((idx, chain) in portChains.withIndex()) {
                            if (idx >= portSeq.size) break
                            val pID = XDPortID(procIdx, portSeq[idx].xdSection, portSeq[idx].portNumber)
                            assignments.add(SignalPortAssignment(pID, chain))
                        }
                    }
                }
            }
        }

        // Processor Redundancy: clone all primary-system chains to backup processors.
        if (isProcessorRedundant) {
            // Every assignment is copied to processor index plus procCount, keeping its section,
            // port number and chain, which is not reversed. With 2 base processors, processor 0
            // copies to 2 and processor 1 copies to 3.
            val backups = assignments.map { a ->
                SignalPortAssignment(
                    XDPortID(a.portID.processorIndex + procCount, a.portID.xdSection, a.portID.portNumber),
                    a.panelChain
                )
            }
            // The backups are computed from the primary list before being appended, so nothing is
            // cloned twice.
            assignments.addAll(backups)
        }

        return SignalWiringData(assignments)
    }

    /** Non-unified multi-wall auto-route: route each wall independently, then distribute the chains across processors. */
    private fun autoRouteSignalNonUnified(
        walls: List<ScreenWall>,
        mode: WiringRoutingMode,
        ignoreBudget: Boolean
    ): SignalWiringData {
        // Settings still come from the first wall, even though each wall is packed on its own
        // below.
        val primary = walls.firstOrNull() ?: return SignalWiringData()
        val isRedundant = primary.redundancy
        val isProcessorRedundant = primary.processorRedundancy
        // The processor count is for the whole group, not per wall.
        val procCount = sx40BaseCount(walls)

        val procType = primary.processorType
        // The budget is chosen the same way as in autoRouteSignal.
        val pixelBudget = if (ignoreBudget) Int.MAX_VALUE / 2 else primary.maxPixelsPerPort
        // Panel Pack for non-unified walls follows the same logic as unified groups
        val useMostEfficientPackPerWall = primary.portFormula == PortFormula.MOST_EFFICIENT
                && !procType.usesHeliosSwitches

        // Horizontal spatial split for 2 processors: walls whose pixel centre lies left of
        // (or on) the split go to processor 0, the others to processor 1.
        // groupSplitPx is a pixel value and is compared against wall pixel positions.
        val groupSplitPx = primary.groupSplitPx
        // The spatial split runs only for exactly 2 processors with a groupSplitPx set. Every
        // other case falls through to the even chunking further down.
        if (procCount == 2 && groupSplitPx != null) {
            val procChainsList = Array(2) { mutableListOf<List<PanelCoord>>() }
            for (wall in walls) {
                if (wall.isEmpty) continue
                // groupPanelCol is used here as a pixel x position. A wall starting at 1920 that
                // is 3840 pixels wide has its centre at 3840. With a split of 3840 it goes to
                // processor 0, because ties go left. Integer division truncates the half width.
                val wallCenterPx = wall.groupPanelCol + wall.pixelWidth / 2
                val pIdx = if (wallCenterPx <= groupSplitPx) 0 else 1
                // Each wall is routed alone, so no chain ever spans two walls.
                val wm = mapOf(wall.id.toString() to wall)
                // With one wall, nonOverlappingColOffsets simply places it at its own column
                // position.
                val cols = panelsByColumn(listOf(wall), mode)
                // Panel Pack path for MOST_EFFICIENT walls
                if (useMostEfficientPackPerWall) {
                    // Panel-packed chains are appended in wall order to the processor's list.
                    procChainsList[pIdx].addAll(greedyPanelPackPixels(cols, wm, pixelBudget))
                    continue
                }
                // Standard Column Groups path
                if (mode.isColumnMajor) {
                    // The positional false is fullRasterSlots, so half-height panels count half
                    // pixels.
                    val portGroups = greedyColumnGroupsPixels(cols, wm, pixelBudget, false,
                        stackedSplitBudget = if (procType.usesHeliosSwitches) pixelBudget / 2 else null)
                    procChainsList[pIdx].addAll(portGroups.map { portCols ->
                        val c = portCols.toMutableList(); for (i in c.indices) { if (i % 2 == 1) c[i] = c[i].reversed() }; c.flatten() })
                } else {
                    // portsPerZone is dropped on this path. Row-major chains are mapped with the
                    // balanced sequences below rather than the row-major zone slots.
                    val result = rowMajorPortGroups(cols, wm, pixelBudget, fullRasterSlots = false)
                    procChainsList[pIdx].addAll(result.groups.map { portCols ->
                        val c = portCols.toMutableList(); for (i in c.indices) { if (i % 2 == 1) c[i] = c[i].reversed() }; c.flatten() })
                }
            }
            // Create assignments for each processor
            val assignments = mutableListOf<SignalPortAssignment>()
            // Only processors 0 and 1 exist on this path.
            for (procIdx in procChainsList.indices) {
                // A processor that received no walls gets no assignments.
                val procChains = procChainsList[procIdx]; if (procChains.isEmpty()) continue
                // Each processor's chains are mapped with the same branch logic as the
                // column-major unified path.
                when {
                    isRedundant && procType.usesXDBoxes -> {
                        val primarySeq = makeBalancedRedundantPrimarySequence(procChains.size)
                        for ((idx, chain) in procChains.withIndex()) {
                            if (idx >= primarySeq.size) break
                            val pID = XDPortID(procIdx, primarySeq[idx].xdSection, primarySeq[idx].portNumber)
                            assignments.add(SignalPortAssignment(pID, chain))
                            assignments.add(SignalPortAssignment(redundantPortID(pID), chain.reversed()))
                        }
                    }
                    isRedundant && procType.usesHeliosSwitches -> {
                        appendHeliosRedundantAssignments(procChains, procIdx, primary.heliosRedundancyMode, assignments)
                    }
                    isRedundant && !procType.usesXDBoxes -> {
                        for ((idx, chain) in procChains.withIndex()) {
                            val oddPort = idx * 2 + 1; if (oddPort + 1 > procType.portsPerUnit) break
                            assignments.add(SignalPortAssignment(XDPortID(procIdx, XDSection.A, oddPort), chain))
                            assignments.add(SignalPortAssignment(XDPortID(procIdx, XDSection.A, oddPort + 1), chain.reversed()))
                        }
                    }
                    procType.usesXDBoxes -> {
                        val portSeq = makeBalancedNonRedundantSequence(procChains.size)
                        for ((idx, chain) in procChains.withIndex()) { if (idx >= portSeq.size) break
                            assignments.add(SignalPortAssignment(XDPortID(procIdx, portSeq[idx].xdSection, portSeq[idx].portNumber), chain)) }
                    }
                    procType.usesHeliosSwitches -> {
                        val portSeq = makeHeliosPortSequence()
                        for ((idx, chain) in procChains.withIndex()) { if (idx >= portSeq.size) break
                            val p = portSeq[idx]
                            assignments.add(HeliosPortID(procIdx, p.switchNum, p.portNumber).makeAssignment(chain)) }
                    }
                    else -> {
                        val portSeq = makeSignalPortSequence(procType, processorCount = 1)
                        for ((idx, chain) in procChains.withIndex()) { if (idx >= portSeq.size) break
                            assignments.add(SignalPortAssignment(XDPortID(procIdx, portSeq[idx].xdSection, portSeq[idx].portNumber), chain)) }
                    }
                }
            }
            // Backups are cloned to processor indices 2 and 3, since procCount is 2 here.
            if (isProcessorRedundant) {
                val backups = assignments.map { a ->
                    SignalPortAssignment(
                        XDPortID(a.portID.processorIndex + procCount, a.portID.xdSection, a.portID.portNumber),
                        a.panelChain
                    )
                }
                assignments.addAll(backups)
            }
            return SignalWiringData(assignments)
        }

        // Fallback: route each wall independently and concatenate the chains
        val allPortChains = mutableListOf<List<PanelCoord>>()
        // Each non-empty wall is packed independently, and its chains are appended in wall list
        // order.
        for (wall in walls) {
            if (wall.isEmpty) continue
            // The wall is placed at its own column position, so the serpentine and budget rules
            // apply within that wall only.
            val panels = panelsByColumn(listOf(wall), mode)
            val wallMap = mapOf(wall.id.toString() to wall)
            if (useMostEfficientPackPerWall) {
                allPortChains.addAll(greedyPanelPackPixels(panels, wallMap, pixelBudget))
                continue
            }
            // Column Groups: returns groups of columns; apply serpentine per group
            if (mode.isColumnMajor) {
                val portGroups = greedyColumnGroupsPixels(panels, wallMap, pixelBudget, fullRasterSlots = false,
                    stackedSplitBudget = if (procType.usesHeliosSwitches) pixelBudget / 2 else null)
                allPortChains += portGroups.map { portCols ->
                    val chain = portCols.toMutableList()
                    for (i in chain.indices) { if (i % 2 == 1) chain[i] = chain[i].reversed() }
                    chain.flatten()
                }
            } else {
                val result = rowMajorPortGroups(panels, wallMap, pixelBudget, fullRasterSlots = false)
                allPortChains += result.groups.map { portCols ->
                    val chain = portCols.toMutableList()
                    for (i in chain.indices) { if (i % 2 == 1) chain[i] = chain[i].reversed() }
                    chain.flatten()
                }
            }
        }

        // Distribute chains evenly across processors
        val numProcessors = if (procCount > 1) procCount else 1
        // chunkSize is ceil(chains / processors). For example, 10 chains on 4 processors give 3.
        val chunkSize = if (numProcessors > 1)
            (allPortChains.size.toDouble() / numProcessors).let { Math.ceil(it).toInt() }
        else allPortChains.size
        val procChunks: List<List<List<PanelCoord>>> = if (numProcessors > 1) {
            // This uses ceil-sized contiguous chunks. For example, 7 chains on 3 processors become
            // 3, 3 and 1. The number of chunks can be less than procCount, and it is zero when
            // there are no chains (the size floor of 1 only keeps chunked from throwing then).
            allPortChains.chunked(maxOf(1, chunkSize))
        } else listOf(allPortChains)

        val assignments = mutableListOf<SignalPortAssignment>()
        // The processor index is the chunk index, so processors beyond the number of chunks get no
        // assignments.
        for ((procIdx, procChains) in procChunks.withIndex()) {
            when {
                // The same port mapping is applied to each processor's contiguous block of chains.
                isRedundant && procType.usesXDBoxes -> {
                    val primarySeq = makeBalancedRedundantPrimarySequence(procChains.size)
                    for ((idx, chain) in procChains.withIndex()) {
                        if (idx >= primarySeq.size) break
                        val pID = XDPortID(procIdx, primarySeq[idx].xdSection, primarySeq[idx].portNumber)
                        assignments.add(SignalPortAssignment(pID, chain))
                        assignments.add(SignalPortAssignment(redundantPortID(pID), chain.reversed()))
                    }
                }
                isRedundant && procType.usesHeliosSwitches -> {
                    appendHeliosRedundantAssignments(procChains, procIdx, primary.heliosRedundancyMode, assignments)
                }
                isRedundant && !procType.usesXDBoxes -> {
                    // Primary/backup pairs on section A: odd=primary, even=backup
                    for ((idx, chain) in procChains.withIndex()) {
                        val oddPort = idx * 2 + 1
                        if (oddPort + 1 > procType.portsPerUnit) break
                        assignments.add(SignalPortAssignment(XDPortID(procIdx, XDSection.A, oddPort), chain))
                        assignments.add(SignalPortAssignment(XDPortID(procIdx, XDSection.A, oddPort + 1), chain.reversed()))
                    }
                }
                // Each processor's chain count picks its own set of sections.
                procType.usesXDBoxes -> {
                    val portSeq = makeBalancedNonRedundantSequence(procChains.size)
                    for ((idx, chain) in procChains.withIndex()) {
                        if (idx >= portSeq.size) break
                        assignments.add(SignalPortAssignment(XDPortID(procIdx, portSeq[idx].xdSection, portSeq[idx].portNumber), chain))
                    }
                }
                procType.usesHeliosSwitches -> {
                    val portSeq = makeHeliosPortSequence()
                    for ((idx, chain) in procChains.withIndex()) {
                        if (idx >= portSeq.size) break
                        val p = portSeq[idx]
                        assignments.add(HeliosPortID(procIdx, p.switchNum, p.portNumber).makeAssignment(chain))
                    }
                }
                else -> {
                    val portSeq = makeSignalPortSequence(procType, processorCount = 1)
                    for ((idx, chain) in procChains.withIndex()) {
                        if (idx >= portSeq.size) break
                        assignments.add(SignalPortAssignment(XDPortID(procIdx, portSeq[idx].xdSection, portSeq[idx].portNumber), chain))
                    }
                }
            }
        }

        // Processor Redundancy: clone all primary-system chains to backup processors.
        if (isProcessorRedundant) {
            // Backups are offset by the group's base processor count.
            val backups = assignments.map { a ->
                SignalPortAssignment(
                    XDPortID(a.portID.processorIndex + procCount, a.portID.xdSection, a.portID.portNumber),
                    a.panelChain
                )
            }
            assignments.addAll(backups)
        }

        return SignalWiringData(assignments)
    }

    // ── POWER ROUTING ─────────────────────────────────────────────────────────

    fun autoRoutePower(
        walls: List<ScreenWall>,
        brightnessMultiplier: Double = 1.0,
        ignoreBudget: Boolean = false,
        circuitWatts: Double = True1Circuit.safeWatts,
        mode: WiringRoutingMode = walls.firstOrNull()?.powerWiringRoutingMode ?: WiringRoutingMode.BR_COL_MAJOR
    ): PowerWiringData {
        // Wiring is empty for an empty list or an empty first wall.
        val primary = walls.firstOrNull() ?: return PowerWiringData()
        if (primary.isEmpty) return PowerWiringData()

        // With Double.MAX_VALUE no finite total exceeds the budget, so all panels form a single
        // chunk on one circuit.
        val wattBudget = if (ignoreBudget) Double.MAX_VALUE else circuitWatts
        val wallMap = walls.associateBy { it.id.toString() }
        // Column-major modes chunk by column and row-major modes chunk by row. Chunks follow the
        // scan order with no serpentine reversal.
        val columnGroups = if (mode.isColumnMajor)
            panelsByColumn(walls, mode) else panelsByRow(walls, mode)
        // Each chunk becomes one circuit's panel chain.
        val chunks = greedyColumnChunksWatts(columnGroups, wallMap, wattBudget, brightnessMultiplier)

        // Distribute chunks across distros/sockets/circuits
        val distros = mutableListOf(PowerDistro.make(0))
        // The three indices are distro, socapex output and circuit. There are 6 circuits per
        // output and 8 outputs per distro, so 48 circuits per distro, and the 49th chunk opens
        // distro 1 at output 0, circuit 0.
        var dIdx = 0; var oIdx = 0; var cIdx = 0

        for (chunk in chunks) {
            // Roll-over is checked before writing, so the indices always point at the slot this
            // chunk fills.
            if (cIdx >= 6) { cIdx = 0; oIdx++ }
            if (oIdx >= 8) { oIdx = 0; dIdx++; distros.add(PowerDistro.make(dIdx)) }

            // copy replaces only panelChain and keeps the circuit's other fields, such as its
            // phase, as made by PowerDistro.make.
            val circuit = distros[dIdx].socapexOutputs[oIdx].circuits[cIdx]
                .copy(panelChain = chunk)
            // The nested structure is rebuilt from the inside out: circuit into its circuit list,
            // that list into the output, the output into the output list, and that list into the
            // distro. Each level is a copy, so every level has to be written back.
            val soc     = distros[dIdx].socapexOutputs[oIdx]
            val circuits = soc.circuits.toMutableList()
            circuits[cIdx]     = circuit
            val outputs = distros[dIdx].socapexOutputs.toMutableList()
            outputs[oIdx]      = soc.copy(circuits = circuits)
            distros[dIdx]      = distros[dIdx].copy(socapexOutputs = outputs)
            cIdx++
        }
        // A distro is added only when a chunk needs it. With no chunks, the result holds the one
        // distro made at the start, with no chains.
        return PowerWiringData(distros)
    }

    // ── PHASE LOADS ───────────────────────────────────────────────────────────

    /** Returns total wattage assigned to each phase (X, Y, Z). */
    fun phaseLoads(data: PowerWiringData, walls: List<ScreenWall>): Triple<Double, Double, Double> {
        // Panels whose wall is not in this list count 0 watts.
        val wallMap = walls.associateBy { it.id.toString() }
        var x = 0.0; var y = 0.0; var z = 0.0
        for (distro in data.distros) {
            for (soc in distro.socapexOutputs) {
                for (circuit in soc.circuits) {
                    // wattsPerPanel is summed as is; no brightness multiplier is applied here.
                    val watts = circuit.panelChain.sumOf { coord ->
                        wallMap[coord.wallID.toString()]?.wattsPerPanel ?: 0.0
                    }
                    // The when covers the three phases X, Y and Z.
                    when (circuit.phase) {
                        PowerPhase.X -> x += watts
                        PowerPhase.Y -> y += watts
                        PowerPhase.Z -> z += watts
                    }
                }
            }
        }
        return Triple(x, y, z)
    }

    // ── PUBLIC HELPERS ────────────────────────────────────────────────────────

    /** Panel coordinates in the requested visual fill order. */
    fun routedPanels(walls: List<ScreenWall>, mode: WiringRoutingMode): List<PanelCoord> {
        // Unlike panelsByColumn, this applies no overlap offsets and no canvas filtering: every
        // visual slot of every wall is included.
        val all = mutableListOf<AbsPanel>()
        for (wall in walls) {
            for (col in 0 until wall.widthPanels) {
                for (row in 0 until wall.visualRowCount(col)) {
                    // Converts pixel positions to panel units. groupPanelCol 1000 with pixelsWide
                    // 200 gives a column offset of 5. maxOf(1, …) prevents division by zero.
                    all += AbsPanel(
                        absCol = wall.groupPanelCol / maxOf(1, wall.pixelsWide) + col,
                        absRow = wall.groupPanelRow / maxOf(1, wall.pixelsTall) + row,
                        coord  = PanelCoord(col, row, wall.id)
                    )
                }
            }
        }
        // The first key is the scan direction: column first for column-major and row first
        // otherwise. Negating a key reverses that direction. sortedWith is stable, so panels with
        // equal keys keep their insertion order.
        val sorted = if (mode.isColumnMajor) {
            all.sortedWith(
                compareBy(
                    { if (mode.startLeft) it.absCol else -it.absCol },
                    { if (mode.startTop) it.absRow else -it.absRow }
                )
            )
        } else {
            all.sortedWith(
                compareBy(
                    { if (mode.startTop) it.absRow else -it.absRow },
                    { if (mode.startLeft) it.absCol else -it.absCol }
                )
            )
        }
        // Only the wall-local coordinates are returned; the absolute positions exist only for
        // sorting.
        return sorted.map { it.coord }
    }

    /**
     * Column-level distribution for a list of [walls].
     *
     * Two-pass algorithm:
     *  1. Assign each wall a non-overlapping column-offset so multi-wall canvases
     *     don't collide in the same absCol range.
     *  2. Collect every panel slot (row + col) that falls within the canvas.
     *
     * Returns one group of PanelCoord per absolute column, ordered by the requested fill pattern.
     * Used by greedy pack functions and processor zone splitting.
     */
    fun panelsByColumn(walls: List<ScreenWall>, mode: WiringRoutingMode): List<List<PanelCoord>> {
        // Walls that would overlap are pushed right, so each wall's columns form their own absCol
        // range.
        val offsets = nonOverlappingColOffsets(walls)
        val all = mutableListOf<AbsPanel>()
        for (wall in walls) {
            // The offsets map has an entry for each wall id. The raw pixel-derived column is a
            // fallback.
            val wallCol = offsets[wall.id] ?: (wall.groupPanelCol / maxOf(1, wall.pixelsWide))
            for (col in 0 until wall.widthPanels) {
                // Columns and rows outside the canvas are dropped, so they never take part in
                // routing.
                if (!wall.isColumnWithinCanvas(col)) continue
                for (row in 0 until wall.visualRowCount(col)) {
                    if (!wall.isVisualRowWithinCanvas(row, col)) continue
                    // Rows are not offset, so walls stacked vertically share absCol values and
                    // their panels merge into one column group.
                    all += AbsPanel(
                        absCol = wallCol + col,
                        absRow = wall.groupPanelRow / maxOf(1, wall.pixelsTall) + row,
                        coord  = PanelCoord(col, row, wall.id)
                    )
                }
            }
        }

        // Panels are sorted by column and then by row, each in the mode's direction. That makes
        // each absCol a contiguous run.
        val sorted = all.sortedWith(
            compareBy(
                { if (mode.startLeft) it.absCol else -it.absCol },
                { if (mode.startTop) it.absRow else -it.absRow }
            )
        )

        val groups = mutableListOf<List<PanelCoord>>()
        var currentCol: Int? = null
        var currentGroup = mutableListOf<PanelCoord>()
        for (panel in sorted) {
            // A new group starts whenever absCol changes. Because of the sort, each absCol
            // produces exactly one group: absCols 0, 0, 1, 1, 1 give groups of 2 and 3.
            if (currentCol == null || panel.absCol != currentCol) {
                if (currentGroup.isNotEmpty()) {
                    // toList takes a snapshot before a fresh list is started.
                    groups += currentGroup.toList()
                    currentGroup = mutableListOf()
                }
                currentGroup.add(panel.coord)
                currentCol = panel.absCol
            } else {
                currentGroup.add(panel.coord)
            }
        }
        // Flushes the last open group. With no panels the result is an empty list.
        if (currentGroup.isNotEmpty()) groups += currentGroup
        return groups
    }

    /**
     * Row-level distribution: groups all panels within the canvas by absolute row,
     * ordered by the requested fill pattern.
     */
    fun panelsByRow(walls: List<ScreenWall>, mode: WiringRoutingMode): List<List<PanelCoord>> {
        // Columns are placed exactly as in panelsByColumn, so the two groupings describe the same
        // panels.
        val offsets = nonOverlappingColOffsets(walls)
        val all = mutableListOf<AbsPanel>()
        for (wall in walls) {
            val wallCol = offsets[wall.id] ?: (wall.groupPanelCol / maxOf(1, wall.pixelsWide))
            for (col in 0 until wall.widthPanels) {
                if (!wall.isColumnWithinCanvas(col)) continue
                for (row in 0 until wall.visualRowCount(col)) {
                    if (!wall.isVisualRowWithinCanvas(row, col)) continue
                    all += AbsPanel(
                        absCol = wallCol + col,
                        absRow = wall.groupPanelRow / maxOf(1, wall.pixelsTall) + row,
                        coord  = PanelCoord(col, row, wall.id)
                    )
                }
            }
        }

        // Panels are sorted by row and then by column, each in the mode's direction. That makes
        // each absRow a contiguous run.
        val sorted = all.sortedWith(
            compareBy(
                { if (mode.startTop) it.absRow else -it.absRow },
                { if (mode.startLeft) it.absCol else -it.absCol }
            )
        )

        val groups = mutableListOf<List<PanelCoord>>()
        var currentRow: Int? = null
        var currentGroup = mutableListOf<PanelCoord>()
        for (panel in sorted) {
            // One group per absRow, ordered in the mode's vertical direction.
            if (currentRow == null || panel.absRow != currentRow) {
                if (currentGroup.isNotEmpty()) {
                    groups += currentGroup.toList()
                    currentGroup = mutableListOf()
                }
                currentGroup.add(panel.coord)
                currentRow = panel.absRow
            } else {
                currentGroup.add(panel.coord)
            }
        }
        // Flushes the last open group. With no panels the result is an empty list.
        if (currentGroup.isNotEmpty()) groups += currentGroup
        return groups
    }

    /** Panels in top-left column-major order. */
    fun columnMajorPanels(walls: List<ScreenWall>): List<PanelCoord> =
        routedPanels(walls, WiringRoutingMode.TL_COL_MAJOR)

    // ── PORT SEQUENCE GENERATORS ───────────────────────────────────────────────

    /** Switches 1-8 with ports 1-12 each (96 ports per processor). */
    fun makeHeliosPortSequence(processorCount: Int = 1): List<HeliosPortID> =
        buildList {
            // The order is processor, then switch, then port. Callers here use the default of 1
            // and apply their own processor index.
            for (proc in 0 until processorCount) {
                for (sw in 1..8) {
                    for (port in 1..12) add(HeliosPortID(proc, sw, port))
                }
            }
        }

    /** Full SignalPortID sequence for any ProcessorType. */
    fun makeSignalPortSequence(processorType: ProcessorType, processorCount: Int): List<XDPortID> =
        buildList {
            // XD boxes give 40 ports per processor, A1–A10 through D1–D10. Other types use section
            // A only, numbered 1 to portsPerUnit.
            val xdSections = listOf(XDSection.A, XDSection.B, XDSection.C, XDSection.D)
            for (proc in 0 until processorCount) {
                if (processorType.usesXDBoxes) {
                    for (section in xdSections) {
                        for (port in 1..10) add(XDPortID(proc, section, port))
                    }
                } else {
                    for (port in 1..processorType.portsPerUnit) {
                        add(XDPortID(proc, XDSection.A, port))
                    }
                }
            }
        }

    /** Primary-system port sequence: A1-A10, then C1-C10. */
    private fun makePrimaryPortSequence(processorCount: Int): List<XDPortID> =
        buildList {
            for (proc in 0 until processorCount) {
                for (section in listOf(XDSection.A, XDSection.C)) {
                    for (port in 1..10) add(XDPortID(proc, section, port))
                }
            }
        }

    /**
     * Distribute [totalPorts] evenly across [sections], filling sections left-to-right.
     * Extra ports are front-loaded: the first `totalPorts % sections.size` sections get
     * one more port than the rest. Each section is capped at 10 ports.
     */
    private fun balancedXDSequence(totalPorts: Int, sections: List<XDSection>): List<XDPortID> {
        // Ports are always built for processor 0; callers set the real processor index.
        val k = sections.size
        if (k == 0 || totalPorts == 0) return emptyList()
        val base = totalPorts / k
        // For example, 23 ports over A, B and C give base 7 and extras 2, so the sections hold 8,
        // 8 and 7 ports.
        val extras = totalPorts % k
        return buildList {
            for ((i, section) in sections.withIndex()) {
                // The cap of 10 makes the sequence shorter than totalPorts when there are more
                // than 10 ports per section.
                val count = minOf(base + if (i < extras) 1 else 0, 10)
                // A count of 0 adds nothing, because of the port <= count check.
                for (port in 1..maxOf(1, count)) {
                    if (port <= count) add(XDPortID(0, section, port))
                }
            }
        }
    }

    /**
     * Non-redundant balanced mapping: sections selected by port count (A/B ≤20, A–C ≤30, A–D above).
     * Within the sections the ports are filled evenly (extra ports front-loaded).
     */
    private fun makeBalancedNonRedundantSequence(totalPorts: Int): List<XDPortID> {
        // The thresholds match 10 ports per section: up to 20 ports fit in A and B, up to 30 in A
        // to C.
        val sections = when {
            totalPorts <= 20 -> listOf(XDSection.A, XDSection.B)
            totalPorts <= 30 -> listOf(XDSection.A, XDSection.B, XDSection.C)
            else             -> listOf(XDSection.A, XDSection.B, XDSection.C, XDSection.D)
        }
        return balancedXDSequence(totalPorts, sections)
    }

    /** Redundant primary mapping: section A for up to 10 ports, otherwise A and C, distributed evenly. */
    private fun makeBalancedRedundantPrimarySequence(totalPorts: Int): List<XDPortID> {
        // Sections B and D are left free for the backups from redundantPortID.
        val sections = if (totalPorts <= 10) listOf(XDSection.A) else listOf(XDSection.A, XDSection.C)
        return balancedXDSequence(totalPorts, sections)
    }

    /**
     * Port sequence for row-major distribution.
     *
     * XD boxes: for each zone slot, portsPerZone ports on A followed by the same ports on B,
     * then the same for C and D. Each zone uses portsPerZone × 2 ports.
     * Other processors: the plain signal port sequence.
     */
    fun makeRowMajorPortSequence(
        portsPerZone: Int,
        processorType: ProcessorType,
        processorCount: Int
    ): List<XDPortID> {
        // The non-XD fallback ignores portsPerZone.
        if (!processorType.usesXDBoxes || portsPerZone <= 0) {
            return makeSignalPortSequence(processorType, processorCount)
        }
        // zonesPerSection is 10 / portsPerZone rounded down, and at least 1. With portsPerZone 3
        // there are 3 slots using ports 1–9, and port 10 stays unused.
        val zonesPerSection = maxOf(1, 10 / portsPerZone)
        return buildList {
            for (proc in 0 until processorCount) {
                // A and B are filled slot by slot as a pair, then C and D.
                for ((secA, secB) in listOf(XDSection.A to XDSection.B, XDSection.C to XDSection.D)) {
                    for (zoneSlot in 0 until zonesPerSection) {
                        val startPort = zoneSlot * portsPerZone + 1
                        for (port in startPort until startPort + portsPerZone) add(XDPortID(proc, secA, port))
                        for (port in startPort until startPort + portsPerZone) add(XDPortID(proc, secB, port))
                    }
                }
            }
        }
    }

    /**
     * Redundant primary ports for row-major: section A when totalPorts ≤ 10,
     * otherwise zone slots on sections A and C.
     */
    private fun makeRowMajorPrimaryPortSequence(
        portsPerZone: Int,
        processorCount: Int,
        totalPorts: Int = Int.MAX_VALUE
    ): List<XDPortID> {
        // An empty sequence means no chain gets a port.
        if (portsPerZone <= 0) return emptyList()
        return buildList {
            for (proc in 0 until processorCount) {
                if (totalPorts <= 10) {
                    // Holds ports 1 up to totalPorts on section A.
                    for (port in 1..maxOf(1, minOf(totalPorts, 10))) add(XDPortID(proc, XDSection.A, port))
                } else {
                    // Zone slots go on A and C only; their backups land on B and D.
                    val zonesPerSection = maxOf(1, 10 / portsPerZone)
                    for (section in listOf(XDSection.A, XDSection.C)) {
                        for (zoneSlot in 0 until zonesPerSection) {
                            val startPort = zoneSlot * portsPerZone + 1
                            for (port in startPort until startPort + portsPerZone) add(XDPortID(proc, section, port))
                        }
                    }
                }
            }
        }
    }

    /**
     * A maps to B, and any other section maps to D. Callers pass only primaries on A or C, so C
     * maps to D.
     */
    private fun redundantPortID(primary: XDPortID): XDPortID {
        val mirror = if (primary.xdSection == XDSection.A) XDSection.B else XDSection.D
        return XDPortID(primary.processorIndex, mirror, primary.portNumber)
    }

    /**
     * Appends Helios assignments for one processor's chains, in the port layout the redundancy
     * mode requires. Order is kept: each chain's primary is added before its reversed backup.
     */
    private fun appendHeliosRedundantAssignments(
        portChains: List<List<PanelCoord>>,
        procIdx: Int,
        mode: HeliosRedundancyMode,
        into: MutableList<SignalPortAssignment>
    ) {
        when (mode) {
            // For example, 8 chains put 6 primaries on switch 1 ports 1–6 with backups on 7–12.
            // The other 2 go on switch 2 ports 1–2 with backups on 3–4. At most 48 chains fit, and
            // further chains get no port.
            HeliosRedundancyMode.TILE_LINK -> {
                // Up to 6 chains per switch; each chain's mirrored backup goes on the same switch,
                // on the ports following the primaries.
                val maxPerSwitch = 6
                var chainIdx = 0
                for (sw in 1..8) {
                    val remaining = portChains.size - chainIdx
                    if (remaining <= 0) break
                    val chainsOnSwitch = minOf(maxPerSwitch, remaining)
                    for (i in 0 until chainsOnSwitch) {
                        val primaryPort = i + 1
                        val backupPort = i + 1 + chainsOnSwitch
                        into.add(HeliosPortID(procIdx, sw, primaryPort).makeAssignment(portChains[chainIdx]))
                        into.add(HeliosPortID(procIdx, sw, backupPort).makeAssignment(portChains[chainIdx].reversed()))
                        chainIdx++
                    }
                }
            }
            HeliosRedundancyMode.SEAMLESS_SWITCH -> {
                // Inter-switch redundancy: the first switches carry primaries, the same number
                // of following switches carry the mirrored backups on the same port numbers.
                val numPrimary = Math.ceil(portChains.size / 12.0).toInt()
                var chainIdx = 0
                // The primary switch count is ceil(chains / 12). For example, 20 chains use
                // primaries on switches 1 and 2, with backups on 3 and 4 at the same port numbers.
                // Switch 2 uses ports 1–8.
                for (sw in 1..numPrimary) {
                    val backupSw = sw + numPrimary
                    // Once a backup switch would pass 8, the loop stops. That caps this mode at 4
                    // primary switches, or 48 chains.
                    if (backupSw > 8) break
                    val remaining = portChains.size - chainIdx
                    val chainsOnSwitch = minOf(12, remaining)
                    for (i in 0 until chainsOnSwitch) {
                        val portNum = i + 1
                        into.add(HeliosPortID(procIdx, sw, portNum).makeAssignment(portChains[chainIdx]))
                        into.add(HeliosPortID(procIdx, backupSw, portNum).makeAssignment(portChains[chainIdx].reversed()))
                        chainIdx++
                    }
                }
            }
            // These modes place chains exactly as in the non-redundant Helios sequence.
            HeliosRedundancyMode.NONE, HeliosRedundancyMode.DUAL_HELIOS -> {
                // No per-port mirroring.
                val portSeq = makeHeliosPortSequence()
                for ((idx, chain) in portChains.withIndex()) { if (idx >= portSeq.size) break
                    into.add(HeliosPortID(procIdx, portSeq[idx].switchNum, portSeq[idx].portNumber).makeAssignment(chain)) }
            }
        }
    }

    /**
     * Build a column-offset map where each wall is shifted so walls do not occupy
     * overlapping absCol ranges.
     * Sort order is groupPanelCol then list index for deterministic output.
     */
    fun nonOverlappingColOffsets(walls: List<ScreenWall>): Map<UUID, Int> {
        // Walls are sorted by panel column, with ties broken by position in the input list.
        val sorted = walls.sortedWith(compareBy({ it.groupPanelCol / maxOf(1, it.pixelsWide) }, { walls.indexOfFirst { other -> other.id == it.id } }))
        val offsets = mutableMapOf<UUID, Int>()
        var nextCol = 0
        for (wall in sorted) {
            // A wall is moved right only when its panel column is below the end of the previous
            // wall. Wall A at column 0 with width 4, followed by wall B at column 2, puts B at
            // column 4.
            val col = maxOf(wall.groupPanelCol / maxOf(1, wall.pixelsWide), nextCol)
            offsets[wall.id] = col
            nextCol = col + wall.widthPanels
        }
        return offsets
    }

    /**
     * Alias of processorZoneSplitCols.
     */
    fun sx40ZoneSplitCols(walls: List<ScreenWall>, mode: WiringRoutingMode): List<Int> =
        processorZoneSplitCols(walls, mode)

    /**
     * Returns the first column index of each zone after the first. These are the same boundaries
     * procZoneRanges produces: 10 columns on 3 processors give [4, 7].
     */
    fun processorZoneSplitCols(walls: List<ScreenWall>, mode: WiringRoutingMode): List<Int> {
        // One processor needs no split.
        val procCount = baseProcessorCount(walls).takeIf { it > 1 } ?: return emptyList()
        // With no routable columns there is nothing to split.
        val cols = panelsByColumn(walls, mode).size.takeIf { it > 0 } ?: return emptyList()
        // Manual split only applies to 2-processor layouts.
        if (procCount == 2) {
            // A manual split replaces the even split only when there are 2 processors.
            val manual = manualSplitCol(walls, cols)
            if (manual != null) return listOf(manual)
        }
        return (1 until procCount).map { i -> Math.ceil(i.toDouble() * cols / procCount).toInt() }
    }

    /**
     * Returns the manual column split position derived from explicit wiring split fields,
     * or null if none is set (auto-distribute instead).
     * Priority: single-wall canvasSplitCol → group groupSplitPx.
     */
    private fun manualSplitCol(walls: List<ScreenWall>, totalCols: Int): Int? {
        // A single column can't be split between two processors, so the layout auto-distributes.
        if (totalCols < 2) return null
        // A single wall uses canvasSplitCol. On 12 columns, a value of 20 is clamped to 11 and a
        // value of 0 to 1.
        if (walls.size == 1) {
            val splitCol = walls[0].canvasSplitCol ?: return null
            // The split is clamped so that both processors keep at least one column.
            return splitCol.coerceIn(1, totalCols - 1)
        }
        // groupSplitPx is a pixel value: scale it by the right-most pixel edge of the
        // non-empty walls to get a column index within totalCols.
        val primary = walls.firstOrNull { !it.isEmpty } ?: return null
        // Uses the first non-empty wall, unlike the routing entry points, which read
        // walls.first().
        val splitPx = primary.groupSplitPx ?: return null
        // The canvas pixel width is the right edge of the furthest non-empty wall.
        val canvasPixelW = walls.filter { !it.isEmpty }
            .maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: return null
        if (canvasPixelW <= 0) return null
        // For example, splitPx 1920 on a 3840-pixel canvas of 10 columns gives column 5.
        return (splitPx.toDouble() * totalCols / canvasPixelW).roundToInt().coerceIn(1, totalCols - 1)
    }

    /**
     * Returns column ranges for each processor.
     * For 2-proc: split at the manual position if present, else column midpoint.
     * For 3+ proc: equal sub-regions of the column span (auto-distribute).
     */
    private fun procZoneRanges(walls: List<ScreenWall>, totalCols: Int, procCount: Int): List<IntRange> {
        // A single processor covers every column. With 0 columns the range is empty, and routing
        // skips it.
        if (procCount <= 1) return listOf(0 until totalCols)
        if (procCount == 2) {
            val manual = manualSplitCol(walls, totalCols)
            // The two ranges meet at the split column and cover every column between them.
            if (manual != null) return listOf(0 until manual, manual until totalCols)
        }
        // Each start is ceil(i * totalCols / procCount). Ranges never overlap, and a range is
        // empty when there are more processors than columns.
        return (0 until procCount).map { procIdx ->
            val start = if (procIdx == 0) 0 else Math.ceil(procIdx.toDouble() * totalCols / procCount).toInt()
            // The last processor always runs to totalCols, so no column is left out.
            val end   = if (procIdx < procCount - 1) Math.ceil((procIdx + 1).toDouble() * totalCols / procCount).toInt() else totalCols
            start until end
        }
    }

    /** Alias for [processorCount]. */
    fun sx40Count(walls: List<ScreenWall>): Int = processorCount(walls)

    /** Number of processors allocated to a list of selected walls. */
    fun processorCount(walls: List<ScreenWall>): Int {
        // An empty list still counts as 1 processor.
        if (walls.isEmpty()) return 1
        // A null processorsNeededAlone counts as 1, and the result is never below 1.
        if (walls.size == 1) return maxOf(1, walls[0].processorsNeededAlone ?: 1)
        val g = ProcessorGroup(walls[0].processorGroupID, walls)
        return maxOf(1, g.processorsNeeded)
    }

    /** Alias for [baseProcessorCount]. */
    fun sx40BaseCount(walls: List<ScreenWall>): Int = baseProcessorCount(walls)

    /** Base processor count, excluding Processor Redundancy backups. */
    fun baseProcessorCount(walls: List<ScreenWall>): Int {
        // An empty list counts as 1, so the routing loops always run for at least processor 0.
        if (walls.isEmpty()) return 1
        if (walls.size == 1) {
            val w = walls[0]
            // Each limit of the processor type (total pixels, ports, canvas width and height)
            // gives a ceiling division. The largest wins: if pixels need 2 processors and width
            // needs 3, the result is 3.
            val pxSplit     = Math.ceil(w.totalPixels.toDouble() / w.processorType.maxTotalPixels).toInt()
            // A null portsNeeded counts as 0 and adds no constraint.
            val portSplit   = Math.ceil((w.portsNeeded ?: 0.0) / w.processorType.portsPerUnit).toInt()
            val widthSplit  = Math.ceil(w.effectiveCanvasWidth.toDouble() / w.processorType.maxPixelWidth).toInt()
            val heightSplit = Math.ceil(w.effectiveCanvasHeight.toDouble() / w.processorType.maxPixelHeight).toInt()
            return maxOf(pxSplit, portSplit, widthSplit, heightSplit, 1)
        }
        // Multi-wall group: use ProcessorGroup
        val g = ProcessorGroup(walls[0].processorGroupID, walls)
        // Multi-wall groups take the group's base count, and at least 1.
        return maxOf(1, g.baseProcessorCount)
    }

    // ── GREEDY PIXEL PACK ──────────────────────────────────────────────────────

    /**
     * Packs whole column groups into ports by pixel budget.
     * Result: outer list = ports; mid list = column-groups per port;
     * inner list = panels per column-group (the chain).
     * If [stackedSplitBudget] is non-null, oversized column groups are split at that budget.
     */
    private fun greedyColumnGroupsPixels(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        pixelBudget: Int,
        fullRasterSlots: Boolean = false,
        stackedSplitBudget: Int? = null
    ): List<List<List<PanelCoord>>> {

        // Half-height panels, either a companion row or a logical row marked half-height, count
        // pixelsWide × pixelsTall / 2. A 200×200 half panel counts 20,000 pixels. With
        // fullRasterSlots every slot counts in full. Unknown walls count 0.
        fun colPx(group: List<PanelCoord>) =
            group.sumOf { coord ->
                val w = wallMap[coord.wallID.toString()] ?: return@sumOf 0
                if (fullRasterSlots) {
                    w.pixelsWide * w.pixelsTall
                } else {
                    // A companion row is always half height. Otherwise the visual row is mapped to
                    // its logical row, and a row with no logical row counts as full height.
                    val isHalf = if (w.isCompanionRow(coord.row, coord.col)) true
                        else w.logicalRow(coord.row, coord.col)?.let { w.isHalfHeightPanel(it, coord.col) } ?: false
                    if (isHalf) w.pixelsWide * (w.pixelsTall / 2) else w.pixelsWide * w.pixelsTall
                }
            }

        // The result is a list of ports, each a list of whole columns or of one split piece.
        val result = mutableListOf<MutableList<List<PanelCoord>>>()
        var current   = mutableListOf<List<PanelCoord>>()
        var curPx     = 0

        for (colGroup in columnGroups) {
            val px = colPx(colGroup)
            // Stacked column exceeds budget: split it across ports by its own (possibly halved)
            // budget. Each piece is one port.
            if (px > pixelBudget) {
                // The open port is closed first, so an oversized column never shares a port with
                // other columns. The next column also starts a fresh port, because current is
                // reset here.
                if (current.isNotEmpty()) { result.add(current); current = mutableListOf(); curPx = 0 }
                // Helios callers pass half the budget. Other callers split at the full budget.
                val splitBudget = stackedSplitBudget ?: pixelBudget
                // Chunk the column panel by panel.
                val panelPx = { c: PanelCoord ->
                    val w = wallMap[c.wallID.toString()]
                    if (w == null) 0 else if (fullRasterSlots) w.pixelsWide * w.pixelsTall else {
                        val isHalf = if (w.isCompanionRow(c.row, c.col)) true
                            else w.logicalRow(c.row, c.col)?.let { w.isHalfHeightPanel(it, c.col) } ?: false
                        if (isHalf) w.pixelsWide * (w.pixelsTall / 2) else w.pixelsWide * w.pixelsTall
                    }
                }
                // rowChunk is the port currently being filled while an oversized column is split.
                var rowChunk = mutableListOf<PanelCoord>(); var chunkPx = 0
                for (coord in colGroup) {
                    val p = panelPx(coord)
                    // The isNotEmpty check ensures a single panel above the split budget still
                    // forms its own one-panel port.
                    if (rowChunk.isNotEmpty() && chunkPx + p > splitBudget) {
                        result.add(mutableListOf(rowChunk.toList())); rowChunk = mutableListOf(coord); chunkPx = p
                    } else { rowChunk.add(coord); chunkPx += p }
                }
                if (rowChunk.isNotEmpty()) result.add(mutableListOf(rowChunk.toList()))
            } else if (current.isNotEmpty() && curPx + px > pixelBudget) {
                // If the next whole column would exceed the budget, the current port is closed.
                // With a budget of 100k and columns of 40k each, three columns pack as [c0, c1]
                // and [c2].
                result.add(current); current = mutableListOf(colGroup); curPx = px
            } else { current.add(colGroup); curPx += px }
        }
        // Flushes the last open port. No input gives no ports.
        if (current.isNotEmpty()) result.add(current)
        return result
    }

    /** Greedy panel pack: fill each port panel by panel up to the pixel budget. */
    private fun greedyPanelPackPixels(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        pixelBudget: Int
    ): List<List<PanelCoord>> {
        val result = mutableListOf<MutableList<PanelCoord>>()
        var current = mutableListOf<PanelCoord>()
        var curPx   = 0

        // Flattening keeps column order, so a port fills down one column and continues from the
        // first panel of the next column, with no serpentine reversal.
        for (coord in columnGroups.flatten()) {
            // Every panel counts its full pixel area here; half-height panels are not halved.
            // Unknown walls count 0.
            val panelPx = wallMap[coord.wallID.toString()]?.let { w -> w.pixelsWide * w.pixelsTall } ?: 0
            // A panel larger than the budget still gets a port of its own.
            if (current.isNotEmpty() && curPx + panelPx > pixelBudget) {
                result.add(current); current = mutableListOf(coord); curPx = panelPx
            } else { current.add(coord); curPx += panelPx }
        }
        if (current.isNotEmpty()) result.add(current)
        return result
    }

    /**
     * Row-major port groups: columns are split into zones by the pixel size of their
     * first row slice, then each zone's row scans are packed greedily into ports.
     * portsPerZone is the port count of the first zone.
     */
    private fun rowMajorPortGroups(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        pixelBudget: Int,
        fullRasterSlots: Boolean = false
    ): RowMajorResult {
        // No columns gives no ports, with portsPerZone 1.
        if (columnGroups.isEmpty()) return RowMajorResult(emptyList(), 1)

        // Counts pixels the same way as the column-group packer, including halving for half-height
        // panels.
        fun panelPx(coord: PanelCoord): Int {
            val w = wallMap[coord.wallID.toString()] ?: return 0
            if (fullRasterSlots) return w.pixelsWide * w.pixelsTall
            val isHalf = if (w.isCompanionRow(coord.row, coord.col)) true
                else w.logicalRow(coord.row, coord.col)?.let { w.isHalfHeightPanel(it, coord.col) } ?: false
            return if (isHalf) w.pixelsWide * (w.pixelsTall / 2) else w.pixelsWide * w.pixelsTall
        }

        // Each column is split into slices by wall-local row. groupBy keeps first-appearance
        // order, so slices follow the column's sorted row direction.
        val colRowSlices = columnGroups.map { group ->
            group.groupBy { it.row }.values.map { it.toList() }
        }
        // Scans are later joined by slice position, not by absolute row. A column with 3 slices
        // next to one with 2 adds only its own third slice to the third scan.
        val numRowSlices = colRowSlices.maxOfOrNull { it.size } ?: 0
        if (numRowSlices == 0) return RowMajorResult(emptyList(), 1)

        var zoneStart = 0
        var zonePx = 0
        val zoneRanges = mutableListOf<IntRange>()
        for (colIdx in columnGroups.indices) {
            // Zone width is measured on each column's first slice. With a budget of 100k and 30k
            // per slice, 3 columns (90k) form a zone and the fourth column starts the next one.
            val rowPx = colRowSlices[colIdx].firstOrNull()?.sumOf { panelPx(it) } ?: 0
            // colIdx > zoneStart guarantees at least one column per zone, even when a single slice
            // exceeds the budget.
            if (colIdx > zoneStart && zonePx + rowPx > pixelBudget) {
                zoneRanges.add(zoneStart until colIdx)
                zoneStart = colIdx
                zonePx = rowPx
            } else {
                zonePx += rowPx
            }
        }
        // The last open zone always runs to the final column.
        zoneRanges.add(zoneStart until columnGroups.size)

        val result = mutableListOf<MutableList<List<PanelCoord>>>()
        var portsPerZone = 1
        zoneRanges.forEachIndexed { zi, zoneRange ->
            val rowScans = mutableListOf<MutableList<PanelCoord>>()
            // Builds one scan per slice index by joining that slice from each column of the zone,
            // left to right in column order.
            for (rowIdx in 0 until numRowSlices) {
                val scan = mutableListOf<PanelCoord>()
                for (colIdx in zoneRange) {
                    if (rowIdx < colRowSlices[colIdx].size) scan.addAll(colRowSlices[colIdx][rowIdx])
                }
                // Scans that pick up no panels are skipped.
                if (scan.isNotEmpty()) rowScans += scan
            }

            val portsBeforeZone = result.size
            var current = mutableListOf<List<PanelCoord>>()
            var curPx = 0
            for (scan in rowScans) {
                val px = scan.sumOf { panelPx(it) }
                // Scans are never split. A scan above the budget gets a port of its own, and the
                // next scan starts a new port.
                if (current.isNotEmpty() && curPx + px > pixelBudget) {
                    result.add(current.toMutableList())
                    current = mutableListOf(scan)
                    curPx = px
                } else {
                    current += scan
                    curPx += px
                }
            }
            if (current.isNotEmpty()) result.add(current.toMutableList())
            // Only the first zone sets portsPerZone, as the number of ports it added, at least 1.
            if (zi == 0) portsPerZone = maxOf(1, result.size - portsBeforeZone)
        }
        return RowMajorResult(result, portsPerZone)
    }

    // ── GREEDY WATTS PACK ──────────────────────────────────────────────────────

    private fun greedyColumnChunksWatts(
        columnGroups: List<List<PanelCoord>>,
        wallMap: Map<String, ScreenWall>,
        wattBudget: Double,
        brightnessMultiplier: Double = 1.0
    ): List<List<PanelCoord>> {
        // The multiplier is floored at 0.01, so zero or negative brightness cannot bring every
        // load to zero.
        val mult = maxOf(0.01, brightnessMultiplier)
        // Sums a column's or row's watts; panels of unknown walls count 0.
        fun colW(group: List<PanelCoord>) =
            group.sumOf { coord -> (wallMap[coord.wallID.toString()]?.wattsPerPanel ?: 0.0) * mult }

        val chunks  = mutableListOf<MutableList<PanelCoord>>()
        var current = mutableListOf<PanelCoord>()
        var curW    = 0.0

        for (colGroup in columnGroups) {
            val w = colW(colGroup)
            // Zero-watt groups join the open chunk without using budget. At the start they join
            // the first chunk.
            if (w == 0.0) { current.addAll(colGroup); continue }

            // A group above the budget closes the open chunk and is split panel by panel. Each
            // piece becomes a chunk, and a single panel above the budget forms its own chunk.
            if (w > wattBudget) {
                if (current.isNotEmpty()) { chunks.add(current); current = mutableListOf(); curW = 0.0 }
                var currentW = 0.0
                var currentChunk = mutableListOf<PanelCoord>()
                for (coord in colGroup) {
                    val pw = (wallMap[coord.wallID.toString()]?.wattsPerPanel ?: 0.0) * mult
                    if (currentChunk.isNotEmpty() && currentW + pw > wattBudget) {
                        chunks.add(currentChunk); currentChunk = mutableListOf(coord); currentW = pw
                    } else { currentChunk.add(coord); currentW += pw }
                }
                if (currentChunk.isNotEmpty()) chunks.add(currentChunk)
            } else if (current.isNotEmpty() && curW + w > wattBudget) {
                // The chunk is closed, and the next group starts a new one with its own watts.
                chunks.add(current); current = colGroup.toMutableList(); curW = w
            } else { current.addAll(colGroup); curW += w }
        }
        // Flushes the last open chunk. No input gives no chunks and, in autoRoutePower, no filled
        // circuits.
        if (current.isNotEmpty()) chunks.add(current)
        return chunks
    }
}
