/*
 * Tests the wiring model types. A power distro is built with its Socapex outputs, circuit phases
 * and panel totals. Primary signal ports are counted with and without redundancy, a panel is
 * traced back to its port, and a Helios switch port is turned into a section-based assignment. The
 * helpers build single-row panel chains on one shared random wall, and signal assignments from a
 * processor, section and port number.
 */
package com.lorlanix.models

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class WiringDataTest {
    private val wall = UUID.randomUUID()
    /**
     * chain(0, 1) gives the panels at columns 0 and 1 of row 0 on the same wall, so chains built
     * separately still compare equal by value.
     */
    private fun chain(vararg cols: Int) = cols.map { PanelCoord(it, 0, wall) }
    private fun a(proc: Int, sec: XDSection, port: Int, chain: List<PanelCoord>) =
        SignalPortAssignment(XDPortID(proc, sec, port), chain)

    @Test
    fun `a fresh distro has 8 Socapex outputs of 6 empty circuits on rotating phases`() {
        val d = PowerDistro.make(1)
        assertEquals(1, d.index)
        assertEquals(8, d.socapexOutputs.size)
        for (out in d.socapexOutputs) {
            // Each output's six circuits cycle through X, Y, Z twice.
            assertEquals(List(2) { listOf(PowerPhase.X, PowerPhase.Y, PowerPhase.Z) }.flatten(), out.circuits.map { it.phase })
            assertEquals(0, out.totalPanels)
        }
        // 8 outputs × 6 circuits = 48 circuit ids, and the set size proves that all of them are
        // distinct.
        assertEquals(48, d.socapexOutputs.flatMap { it.circuits }.map { it.id }.toSet().size)
        val loaded = SocapexOutput(listOf(True1Circuit(phase = PowerPhase.X, panelChain = chain(0, 1)),
            True1Circuit(phase = PowerPhase.Y, panelChain = chain(2))))
        // totalPanels sums the chain lengths across circuits: 2 + 1 = 3.
        assertEquals(3, loaded.totalPanels)
    }

    @Test
    fun `primary ports leave out the redundant backups`() {
        val c1 = chain(0, 1); val c2 = chain(2, 3)
        // XD boxes: primaries on A and C, backups mirrored to B and D.
        val xd = SignalWiringData(listOf(a(0, XDSection.A, 1, c1), a(0, XDSection.B, 1, c1.reversed()),
            a(0, XDSection.C, 1, c2), a(0, XDSection.D, 1, c2.reversed())))
        // With redundancy the B and D backups drop out, leaving A1 and C1. Without it all four
        // ports count as primaries.
        assertEquals(2, xd.primaryPortCount(usesXDBoxes = true, redundancy = true))
        assertEquals(4, xd.primaryPortCount(usesXDBoxes = true, redundancy = false))
        // Direct ports: odd primaries, even backups.
        val direct = SignalWiringData(listOf(a(0, XDSection.A, 1, c1), a(0, XDSection.A, 2, c1.reversed()),
            a(0, XDSection.A, 3, c2), a(0, XDSection.A, 4, c2.reversed())))
        // Here ports 1 and 3 are the primaries.
        assertEquals(2, direct.primaryPortCount(usesXDBoxes = false, redundancy = true))
        // Two chains on one port count once.
        val shared = SignalWiringData(listOf(a(0, XDSection.A, 1, c1), a(0, XDSection.A, 1, c2), a(1, XDSection.A, 1, c1)))
        // Processor 0's port A1 holds two chains but counts once, and processor 1's A1 is a
        // separate port, which gives 2.
        assertEquals(2, shared.primaryPortCount(usesXDBoxes = true, redundancy = false))
    }

    @Test
    fun `a panel belongs to the port of its primary chain`() {
        val c1 = chain(0, 1)
        val wiring = SignalWiringData(listOf(a(0, XDSection.A, 3, c1), a(0, XDSection.B, 3, c1.reversed())))
        // Column 1 is in c1, which runs on A3 as primary and on B3 reversed, and the lookup
        // returns the primary A3.
        assertEquals(XDPortID(0, XDSection.A, 3), wiring.portID(PanelCoord(1, 0, wall)))
        // A column in no chain, or the right column on another wall, both give null.
        assertNull(wiring.portID(PanelCoord(5, 0, wall)))
        assertNull(wiring.portID(PanelCoord(1, 0, UUID.randomUUID())))
    }

    @Test
    fun `a Helios switch port becomes the section of its switch`() {
        val c1 = chain(0)
        assertEquals(a(2, XDSection.A, 1, c1), HeliosPortID(2, 1, 1).makeAssignment(c1))
        // Switch 1 maps to section A and switch 8 to section H, while the processor index and port
        // number carry over unchanged.
        assertEquals(a(0, XDSection.H, 12, c1), HeliosPortID(0, 8, 12).makeAssignment(c1))
    }
}
