/*
 * Checks how deriveProcessorUnits, handAssignedPortLabels and handAssignmentDeltas turn walls and
 * a list of ProcessorConfig hand plans into per-processor units, port labels and count changes.
 * Most tests share one independent group of two walls. The router's wiring on that group puts each
 * wall on its own processor. The bothOnFirst plan then moves the right wall onto processor 0. The
 * expected units are compared field by field: number, group key and local index, cropped screen
 * boxes and ports, backup mirroring and clone ghosts.
 */
package com.lorlanix.models

import com.lorlanix.routing.WiringAutoRouter
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProcessorAllocationTest {
    /**
     * gid is the group both fixture walls share. key is its string form, which is the groupKey the
     * units report and the first argument each ProcessorConfig takes.
     */
    private val gid = UUID.randomUUID()
    private val key = gid.toString()

    // Two 4 × 4 BO3 walls (576 × 576 px, one port each) of an independent group, the right one
    // past the SX40's 4096 px raster, so the group takes two processors.
    private val left = ScreenWall(name = "Left", widthPanels = 4, heightRows = 4, product = ProductType.BLACK_ONYX,
        redundancy = false, processorGroupID = gid, colorIndex = 1)
    /**
     * The copy keeps the group, product and size but needs a fresh id so the two walls are told
     * apart. Its groupPanelCol of 4096 is where it sits on the group canvas; the unrouted test
     * expects rasterX 4096 from it.
     */
    private val right = left.copy(id = UUID.randomUUID(), name = "Right", groupPanelCol = 4096, colorIndex = 2)

    /** The group as the store keeps it: the router's wiring on its first wall. */
    private val routed = listOf(left.copy(signalWiring = WiringAutoRouter.autoRouteSignal(listOf(left, right))), right)

    /**
     * Builds the expected box for a whole 576 × 576 wall of 144 px tiles placed at raster x. ports
     * defaults to 1, the port a routed wall gets on its unit. The unrouted test passes 0.
     */
    private fun screen(w: ScreenWall, x: Int = 0, ports: Int = 1) =
        ProcUnitScreen(w.id, w.name, w.colorIndex, 576, 576, 144, 144, 0, 0, rasterX = x, rasterY = 0, portsOnUnit = ports)

    /** The hand plan that stages both walls on the group's first processor. */
    private val bothOnFirst = listOf(ProcessorConfig(key, 0, includedScreens = listOf(left.id.toString(), right.id.toString())))

    @Test
    fun `each processor of a routed group shows the walls wired to it`() {
        // Routed, the group yields two units numbered 1.0 and 2.0, local indexes 0 and 1 under the
        // same key. Each shows only its own wall at x 0 and uses one port.
        val units = deriveProcessorUnits(routed)
        assertEquals(listOf(1.0, 2.0), units.map { it.number })
        assertEquals(listOf(key to 0, key to 1), units.map { it.groupKey to it.localIndex })
        assertEquals(listOf(listOf(screen(left)), listOf(screen(right))), units.map { it.screens })
        assertEquals(listOf(1, 1), units.map { it.portsUsed })
    }

    @Test
    fun `a hand-staged wall takes the next free port of its new processor`() {
        // The right wall was routed to processor 1, port A1. Staged on processor 0, where the left
        // wall holds A1, it takes A2 under display number 1.0. The label is keyed by the wall id
        // and its routed port. With no plan there are no labels.
        assertEquals(mapOf(portLabelKey(right.id, XDPortID(1, XDSection.A, 1)) to ProcPortLabel(1.0, XDPortID(0, XDSection.A, 2))),
            handAssignedPortLabels(routed, bothOnFirst))
        assertEquals(emptyMap<String, ProcPortLabel>(), handAssignedPortLabels(routed, emptyList()))
    }

    @Test
    fun `staging both walls on one processor saves a processor and a box`() {
        // The delta is keyed by group, so one entry covers both walls of the group.
        assertEquals(mapOf(key to HandAssignmentDelta(processors = -1, distributionBoxes = -1)),
            handAssignmentDeltas(routed, bothOnFirst))
    }

    @Test
    fun `the hand plan moves a wall beside the kept ones and drops the emptied processor`() {
        // single() also checks that the emptied processor 1 is gone. The moved wall lands at x
        // 576, the right edge of the 576 px left wall. The unit then uses 2 ports, and only the
        // moved wall counts as staged.
        val unit = deriveProcessorUnits(routed, bothOnFirst).single()
        assertEquals(listOf(screen(left), screen(right, x = 576)), unit.screens)
        assertEquals(2, unit.portsUsed)
        assertEquals(setOf(right.id), unit.stagedWallIDs)
        // A saved position wins over the place beside the kept walls.
        val saved = bothOnFirst.map { it.copy(screenPositions = mapOf(right.id.toString() to SavedScreenPosition(0, 600))) }
        assertEquals(screen(right).copy(rasterY = 600), deriveProcessorUnits(routed, saved).single().screens[1])
        // A later config that lists the same wall does not stage it a second time.
        val twice = bothOnFirst + ProcessorConfig(key, 1, includedScreens = listOf(right.id.toString()))
        // Comparing the whole list shows that the second config neither adds the wall again nor
        // brings processor 1 back.
        assertEquals(listOf(unit), deriveProcessorUnits(routed, twice))
    }

    @Test
    fun `a wall split over two processors is cropped to each processor's columns`() {
        // 30 columns × 144 px = 4320 px; routing starts on the right, so processor 1 takes the right half.
        val wide = ScreenWall(widthPanels = 30, heightRows = 4, product = ProductType.BLACK_ONYX, redundancy = false)
        // The wall is routed alone with no group, so each unit carries a single cropped box of it.
        val units = deriveProcessorUnits(listOf(wide.copy(signalWiring = WiringAutoRouter.autoRouteSignal(listOf(wide)))))
        // 4320 / 2 = 2160 px, or 15 columns per processor. The first unit crops from x 2160, the
        // second from x 0.
        assertEquals(listOf(2160 to 2160, 0 to 2160), units.map { it.screens.single().let { s -> s.srcX to s.pixelWidth } })
        // Each crop is drawn from the left of its own raster, not at its place on the wall.
        assertEquals(listOf(0, 0), units.map { it.screens.single().rasterX })
    }

    @Test
    fun `a wall folded on the remapped canvas shows one box per canvas piece`() {
        // 8 columns in 2 row bands: two 4-column pieces stacked, the first carrying the wall's port.
        val fold = ScreenWall(name = "Fold", widthPanels = 8, heightRows = 2, product = ProductType.BLACK_ONYX,
            redundancy = false, canvasSplitRows = 2)
        // The 8 columns × 144 px (1152 px) are split into two 4-column pieces, each 576 × 288 px,
        // so a single unit holds both.
        val unit = deriveProcessorUnits(listOf(fold.copy(signalWiring = WiringAutoRouter.autoRouteSignal(listOf(fold))))).single()
        // The second piece gets the name suffix " R2", sits at rasterY 288 below the first and
        // carries no port.
        assertEquals(listOf(ProcUnitScreen(fold.id, "Fold", 0, 576, 288, 144, 144, 0, rasterX = 0, rasterY = 0, portsOnUnit = 1),
            ProcUnitScreen(fold.id, "Fold R2", 0, 576, 288, 144, 144, 0, rasterX = 0, rasterY = 288, portsOnUnit = 0)),
            unit.screens)
    }

    @Test
    fun `an unrouted group shows every wall on every processor`() {
        // Without signalWiring there is no per-processor split of walls. The group still needs two
        // processors, since 4096 + 576 px passes the 4096 px raster.
        val units = deriveProcessorUnits(listOf(left, right))
        // Every unit lists both walls at their group positions, 0 and 4096, with 0 ports.
        assertEquals(List(2) { listOf(screen(left, ports = 0), screen(right, x = 4096, ports = 0)) }, units.map { it.screens })
    }

    @Test
    fun `a backup processor mirrors its main one, renumbered or not`() {
        val w = ScreenWall(widthPanels = 4, heightRows = 4, product = ProductType.BLACK_ONYX, redundancy = false,
            processorRedundancy = true)
        // The wall has no group, so its config below is keyed by the wall's id string, local index
        // 0.
        val walls = listOf(w.copy(signalWiring = WiringAutoRouter.autoRouteSignal(listOf(w))))
        // With processor redundancy the second unit is the backup, and its mirrorsNumber is the
        // main unit's number.
        assertEquals(listOf(null, 1.0), deriveProcessorUnits(walls).map { it.mirrorsNumber })
        val renumbered = deriveProcessorUnits(walls, listOf(ProcessorConfig(w.id.toString(), 0, displayNumber = 5.0)))
        // Renumbering the main unit to 5.0 leaves the backup's own number at 2.0, but its
        // mirrorsNumber follows the new 5.0.
        assertEquals(listOf(5.0 to null, 2.0 to 5.0), renumbered.map { it.number to it.mirrorsNumber })
        assertEquals(listOf(false, true), renumbered.map { it.isBackup })
    }

    @Test
    fun `a clone and its parent show each other's screens as ghosts`() {
        val a = ScreenWall(name = "A", widthPanels = 4, heightRows = 4, product = ProductType.BLACK_ONYX, redundancy = false)
        val b = a.copy(id = UUID.randomUUID(), name = "B")
        val walls = listOf(a, b).map { it.copy(signalWiring = WiringAutoRouter.autoRouteSignal(listOf(it))) }
        // The parent key has the form "<wall id>#<local index>", here processor 0 of wall A.
        val units = deriveProcessorUnits(walls, listOf(ProcessorConfig(b.id.toString(), 0, cloneParentKey = "${a.id}#0")))
        // Each unit lists its own wall first and the other unit's wall after it as a ghost. Only
        // the clone reports a cloneOfNumber, the parent's 1.0.
        assertEquals(listOf(listOf(a.id to false, b.id to true), listOf(b.id to false, a.id to true)),
            units.map { u -> u.screens.map { it.wallID to it.isGhost } })
        assertEquals(listOf(null, 1.0), units.map { it.cloneOfNumber })
    }
}
