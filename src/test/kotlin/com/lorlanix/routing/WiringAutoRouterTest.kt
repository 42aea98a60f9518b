/*
 * Tests WiringAutoRouter's signal and power routing on BLACK_ONYX walls. The signal tests read the
 * assignments from autoRouteSignal. They check that every panel lands in exactly one chain within
 * the wall's maxPixelsPerPort, and that cables run neighbour to neighbour. Ports must be numbered
 * as expected, and backups must be reversed or cloned copies of the primaries. Further tests split
 * a wide wall, or the walls of a processor group, between processors. The power tests check
 * circuit watt limits, overflow into a second distro and the per-phase loads.
 */
package com.lorlanix.routing

import com.lorlanix.models.Frequency
import com.lorlanix.models.HeliosRedundancyMode
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PortFormula
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductType
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalPortAssignment
import com.lorlanix.models.XDPortID
import com.lorlanix.models.XDSection
import java.util.UUID
import kotlin.math.abs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WiringAutoRouterTest {
    // BO3 panels: 144 × 144 px (20,736 px) and 170 W. An SX40 at 60 Hz / 10 bit carries 420,000 px
    // a port, so one port holds 5 columns of 4 panels or 2 columns of 10.
    private fun wall(cols: Int, rows: Int, type: ProcessorType = ProcessorType.BROMPTON_SX40, redundant: Boolean = false) =
        ScreenWall(widthPanels = cols, heightRows = rows, product = ProductType.BLACK_ONYX, processorType = type,
            redundancy = redundant)

    /**
     * The pixels in one panel, 20,736, used to check each chain against the pixel budget.
     */
    private val panelPx = 144 * 144

    /**
     * Lists every coordinate of each wall, column by column and row by row within each column.
     */
    private fun panels(vararg walls: ScreenWall) = walls.flatMap { w ->
        (0 until w.widthPanels).flatMap { c -> (0 until w.heightRows).map { r -> PanelCoord(c, r, w.id) } }
    }

    /**
     * Sorting by wall, column and row lets two panel lists compare independently of routing order.
     */
    private fun sorted(panels: List<PanelCoord>) = panels.sortedWith(compareBy({ it.wallID }, { it.col }, { it.row }))

    /** Every panel sits in exactly one of [chains], and no chain holds more pixels than [budget]. */
    private fun assertRouted(chains: List<List<PanelCoord>>, budget: Int, vararg walls: ScreenWall) {
        // After sorting, equality shows that every panel appears exactly once, because a missing
        // or repeated panel would change the list.
        assertEquals(sorted(panels(*walls)), sorted(chains.flatten()))
        // For example, 20 panels × 20,736 = 414,720 px, which fits a 420,000 px port, while 21
        // panels would not.
        chains.forEach { assertTrue(it.size * panelPx <= budget, "chain of ${it.size} panels over $budget px") }
    }

    /** Each cable runs from a panel to its neighbour. */
    private fun assertSerpentine(chain: List<PanelCoord>) =
        chain.zipWithNext().forEach { (a, b) -> assertEquals(1, abs(a.col - b.col) + abs(a.row - b.row), "$a → $b") }

    private fun port(proc: Int, section: XDSection, n: Int) = XDPortID(proc, section, n)

    @Test
    fun `a plain wall runs as one serpentine chain from the bottom-right corner`() {
        // The 4 × 4 wall is 16 panels = 331,776 px, which is under one port's 420,000, so it gets
        // a single chain on A1.
        val w = wall(4, 4)
        val a = WiringAutoRouter.autoRouteSignal(listOf(w)).assignments
        assertEquals(listOf(port(0, XDSection.A, 1)), a.map { it.portID })
        assertRouted(a.map { it.panelChain }, w.maxPixelsPerPort, w)
        assertEquals(PanelCoord(3, 3, w.id), a[0].panelChain.first())
        assertSerpentine(a[0].panelChain)
    }

    @Test
    fun `a wall past one port's capacity spreads whole columns over balanced XD ports`() {
        val w = wall(12, 10)
        assertEquals(420_000, w.maxPixelsPerPort)
        // A 10-panel column is 207,360 px, so two columns (414,720) fit a port and three don't.
        // The 12 columns therefore fill six ports of 20 panels, A1 to A3 and then B1 to B3.
        val a = WiringAutoRouter.autoRouteSignal(listOf(w)).assignments
        assertEquals(listOf(1, 2, 3).map { port(0, XDSection.A, it) } + listOf(1, 2, 3).map { port(0, XDSection.B, it) },
            a.map { it.portID })
        assertRouted(a.map { it.panelChain }, 420_000, w)
        a.forEach { assertEquals(20, it.panelChain.size); assertSerpentine(it.panelChain) }
    }

    @Test
    fun `a redundant wall gets a reversed backup on the mirror section of each primary`() {
        val w = wall(12, 10, redundant = true)
        val a = WiringAutoRouter.autoRouteSignal(listOf(w)).assignments
        val primaries = a.filter { it.portID.xdSection == XDSection.A || it.portID.xdSection == XDSection.C }
        // With redundancy all six primaries are on section A (no C ports appear), and B holds the
        // backups.
        assertEquals((1..6).map { port(0, XDSection.A, it) }, primaries.map { it.portID })
        assertRouted(primaries.map { it.panelChain }, 420_000, w)
        // Subtracting the set of primaries leaves the backups in their original order.
        val backups = a - primaries.toSet()
        // Each backup uses the B port with its primary's number and runs the same chain in
        // reverse.
        assertEquals(primaries.map { SignalPortAssignment(port(0, XDSection.B, it.portID.portNumber), it.panelChain.reversed()) },
            backups)
    }

    @Test
    fun `a redundant Helios wall mirrors its switch onto the next switch`() {
        // 2.5 GbE switches at 60 Hz / 10 bit carry 1,275,000 px a port: 6 columns of 10 panels.
        val w = wall(20, 10, ProcessorType.MEGAPIXEL_HELIOS, redundant = true)
        // Six 10-panel columns are 1,244,160 px and seven would be 1,451,520, so the 20 columns
        // need four ports.
        assertEquals(1_275_000, w.maxPixelsPerPort)
        val a = WiringAutoRouter.autoRouteSignal(listOf(w)).assignments
        val primaries = a.filter { it.portID.xdSection == XDSection.A }
        assertEquals((1..4).map { port(0, XDSection.A, it) }, primaries.map { it.portID })
        assertRouted(primaries.map { it.panelChain }, 1_275_000, w)
        assertEquals(primaries.map { SignalPortAssignment(port(0, XDSection.B, it.portID.portNumber), it.panelChain.reversed()) },
            a - primaries.toSet())
    }

    @Test
    fun `Helios redundancy modes place primaries and backups by switch`() {
        val w = wall(20, 10, ProcessorType.MEGAPIXEL_HELIOS, redundant = true)
        // Tile link: the backups take the ports right after the primaries on the same switch.
        val tile = WiringAutoRouter.autoRouteSignal(listOf(w.copy(heliosRedundancyMode = HeliosRedundancyMode.TILE_LINK)))
        // Sorting by port number makes the check independent of how primaries and backups are
        // interleaved: the eight ports A1 to A8 are all on the same switch.
        assertEquals((1..8).map { port(0, XDSection.A, it) }, tile.assignments.map { it.portID }.sortedBy { it.portNumber })
        // A second Helios carries the redundancy: the wall still gets its primaries, unmirrored.
        val dual = WiringAutoRouter.autoRouteSignal(listOf(w.copy(heliosRedundancyMode = HeliosRedundancyMode.DUAL_HELIOS)))
        // Only the four primary ports appear, all on processor 0.
        assertEquals((1..4).map { port(0, XDSection.A, it) }, dual.assignments.map { it.portID })
        assertRouted(dual.assignments.map { it.panelChain }, 1_275_000, w)
    }

    @Test
    fun `a column over the port budget is cut into chains that fit`() {
        // A 15-panel column needs 311,040 px; at 240 Hz an SX40 port carries 105,000 px, so 5 panels
        // a chain.
        val w = wall(2, 15).copy(frequency = Frequency.HZ240)
        val budget = w.maxPixelsPerPort
        assertEquals(105_000, budget)
        val chains = WiringAutoRouter.autoRouteSignal(listOf(w)).assignments.map { it.panelChain }
        // Five panels are 103,680 px, which fits 105,000, while six would be 124,416, so each
        // 15-panel column becomes three chains. Two columns give six chains of 5.
        assertEquals(List(6) { 5 }, chains.map { it.size })
        assertRouted(chains, budget, w)
    }

    @Test
    fun `panel pack fills each port panel by panel`() {
        // This is the same 12 × 10 wall as the column test, but only chain sizes and coverage are
        // checked here, not serpentine order or port ids.
        val w = wall(12, 10).copy(portFormula = PortFormula.MOST_EFFICIENT)
        val chains = WiringAutoRouter.autoRouteSignal(listOf(w)).assignments.map { it.panelChain }
        // 420,000 / 20,736 = 20.25: 20 panels a port.
        assertEquals(List(6) { 20 }, chains.map { it.size })
        assertRouted(chains, 420_000, w)
    }

    @Test
    fun `direct-port processors pair each primary with the next even port`() {
        val w = wall(4, 10, ProcessorType.BROMPTON_S8, redundant = true)
        // The 4 × 10 wall fills two primary ports of two columns each, and each one is followed by
        // its backup, giving ports A1 to A4.
        val a = WiringAutoRouter.autoRouteSignal(listOf(w)).assignments
        assertEquals((1..4).map { port(0, XDSection.A, it) }, a.map { it.portID })
        // chunked(2) pairs ports 1 with 2 and 3 with 4, and in each pair the backup is the primary
        // chain reversed.
        a.chunked(2).forEach { (p, b) -> assertEquals(p.panelChain.reversed(), b.panelChain) }
        // Only the odd, primary ports are checked for coverage, because the backups repeat the
        // same panels.
        assertRouted(a.filter { it.portID.portNumber % 2 == 1 }.map { it.panelChain }, 420_000, w)
    }

    @Test
    fun `processor redundancy clones every chain onto a backup processor`() {
        val w = wall(12, 10).copy(processorRedundancy = true)
        val a = WiringAutoRouter.autoRouteSignal(listOf(w)).assignments
        // partition keeps the original order, so the backup list can be compared element by
        // element with the relabelled main list.
        val (main, backup) = a.partition { it.portID.processorIndex == 0 }
        // Every backup matches its main assignment exactly, except that the processor index is 1.
        assertEquals(main.map { it.copy(portID = it.portID.copy(processorIndex = 1)) }, backup)
    }

    @Test
    fun `a wall wider than one processor splits its columns into processor zones`() {
        // 30 columns × 144 px = 4320 px, past the SX40's 4096 px raster.
        val w = wall(30, 4)
        // Collects the set of wall columns whose panels are routed to one processor.
        fun cols(a: List<SignalPortAssignment>, proc: Int) =
            a.filter { it.portID.processorIndex == proc }.flatMap { it.panelChain }.map { it.col }.toSet()
        val a = WiringAutoRouter.autoRouteSignal(listOf(w)).assignments
        // Routing starts on the right, so the first processor takes the right half.
        assertEquals((15 until 30).toSet(), cols(a, 0))
        assertEquals((0 until 15).toSet(), cols(a, 1))
        assertRouted(a.map { it.panelChain }, 420_000, w)
        // A manual split counts its columns from the routing start side.
        val manual = w.copy(canvasSplitCol = 10)
        // processorZoneSplitCols reports the manual split column of 10 as given.
        assertEquals(listOf(10), WiringAutoRouter.processorZoneSplitCols(listOf(manual), manual.wiringRoutingMode))
        // With the split counted from the right-hand routing start, processor 0 takes the 10
        // rightmost columns, 20 to 29.
        assertEquals((20 until 30).toSet(), cols(WiringAutoRouter.autoRouteSignal(listOf(manual)).assignments, 0))
    }

    @Test
    fun `two processors with nothing to split route what there is`() {
        // Independent walls on two processors, each cropped to nothing: no chains, no wiring.
        val gid = UUID.randomUUID()
        val left = wall(4, 4).copy(processorGroupID = gid, manualCanvasOffsetX = 576)
        val right = left.copy(id = UUID.randomUUID(), groupPanelCol = 4096)
        // Both grouped walls together produce an empty assignment list.
        assertEquals(emptyList<SignalPortAssignment>(), WiringAutoRouter.autoRouteSignal(listOf(left, right)).assignments)
        // A one-column wall taller than an SX40 raster (16 × 144 px > 2160) is on two processors
        // and can't take its manual split: the column stays whole.
        val column = wall(1, 16).copy(canvasSplitCol = 1)
        // The manual split of 1 is still reported, but routing keeps the column whole, and
        // assertRouted confirms every panel is routed within budget.
        assertEquals(listOf(1), WiringAutoRouter.processorZoneSplitCols(listOf(column), column.wiringRoutingMode))
        assertRouted(WiringAutoRouter.autoRouteSignal(listOf(column)).assignments.map { it.panelChain }, 420_000, column)
    }

    @Test
    fun `independent walls of a group are split between processors by their centre`() {
        val gid = UUID.randomUUID()
        val left = wall(4, 4).copy(processorGroupID = gid, groupSplitPx = 2000)
        val right = wall(4, 4).copy(processorGroupID = gid, groupPanelCol = 4096)
        val a = WiringAutoRouter.autoRouteSignal(listOf(left, right)).assignments
        // Each wall ends up wholly on one processor, left on processor 0 and right on processor 1,
        // and each starts at its own processor's port A1.
        assertEquals(listOf(port(0, XDSection.A, 1), port(1, XDSection.A, 1)), a.map { it.portID })
        assertEquals(listOf(setOf(left.id), setOf(right.id)), a.map { it.panelChain.map { p -> p.wallID }.toSet() })
    }

    @Test
    fun `power circuits stay under their watts and a dimmer wall needs fewer`() {
        // 850 W a 5-panel column: two columns a 1920 W circuit at full white, four at half.
        val w = wall(8, 5)
        val full = WiringAutoRouter.autoRoutePower(listOf(w))
        val half = WiringAutoRouter.autoRoutePower(listOf(w), brightnessMultiplier = 0.5)
        for ((data, mult) in listOf(full to 1.0, half to 0.5)) {
            // Unused circuits keep empty chains, so they are filtered out before coverage is
            // checked.
            val circuits = data.distros.flatMap { d -> d.socapexOutputs.flatMap { it.circuits } }.filter { it.panelChain.isNotEmpty() }
            assertEquals(sorted(panels(w)), sorted(circuits.flatMap { it.panelChain }))
            // Each circuit's panel count × 170 W, scaled by the brightness multiplier, must stay
            // within 1920 W.
            circuits.forEach { assertTrue(it.panelChain.size * 170.0 * mult <= 1920.0) }
        }
        // At full white a column draws 850 W, so two columns (1700 W) fit and three (2550 W)
        // don't, giving four 10-panel circuits. At half brightness a column draws 425 W, so four
        // columns (1700 W) fit, giving two 20-panel circuits.
        assertEquals(listOf(10, 10, 10, 10), full.distros[0].socapexOutputs[0].circuits.map { it.panelChain.size }.filter { it > 0 })
        assertEquals(listOf(20, 20), half.distros[0].socapexOutputs[0].circuits.map { it.panelChain.size }.filter { it > 0 })
    }

    @Test
    fun `a 49th circuit opens a second distro and phase loads add up by phase`() {
        val w = wall(50, 1)
        // With a 170 W circuit limit each one-panel column needs its own circuit, which makes 50
        // circuits. A distro holds 8 × 6 = 48, so the last two go to the second distro.
        val data = WiringAutoRouter.autoRoutePower(listOf(w), circuitWatts = 170.0)
        assertEquals(2, data.distros.size)
        assertEquals(listOf(1, 1, 0, 0, 0, 0), data.distros[1].socapexOutputs[0].circuits.map { it.panelChain.size })
        val (x, y, z) = WiringAutoRouter.phaseLoads(data, listOf(w))
        // The 48 circuits of the first distro load each phase with 16 panels. The two extra
        // circuits land on X and Y, giving 17, 17 and 16 panels × 170 W.
        assertEquals(Triple(17 * 170.0, 17 * 170.0, 16 * 170.0), Triple(x, y, z))
        // A heavier-than-circuit column is cut panel by panel: 6 panels of 320 W fit in 1920 W.
        val gp = ScreenWall(widthPanels = 1, heightRows = 7, product = ProductType.GRAPHITE)
        assertEquals(listOf(6, 1), WiringAutoRouter.autoRoutePower(listOf(gp)).distros[0].socapexOutputs[0].circuits
            .map { it.panelChain.size }.filter { it > 0 })
        // The second distro's first circuit starts the phase rotation again at X.
        assertEquals(PowerPhase.X, data.distros[1].socapexOutputs[0].circuits[0].phase)
    }
}
