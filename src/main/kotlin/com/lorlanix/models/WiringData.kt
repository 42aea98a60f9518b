package com.lorlanix.models

import kotlinx.serialization.Serializable

// ── Signal wiring ─────────────────────────────────────────────────────────────

/**
 * One data chain: the processor port that feeds it and the panels it runs through, in cable
 * order. A redundant backup is a second assignment with the same panels in reverse order.
 */
@Serializable
data class SignalPortAssignment(
    val portID: XDPortID,
    val panelChain: List<PanelCoord>
)

/**
 * The signal wiring of a wall or group, as the auto-router or the user laid it out. Empty means
 * nothing is routed.
 */
@Serializable
data class SignalWiringData(
    val assignments: List<SignalPortAssignment> = emptyList()
) {
    /**
     * Distinct ports that carry a primary chain. Without redundancy every port counts. With
     * redundancy the backups are left out, following the router's port pairs: on XD boxes the
     * primaries sit on sections A and C (mirrored to B and D), otherwise on the odd ports (each
     * mirrored to the next even port).
     */
    fun primaryPortCount(usesXDBoxes: Boolean, redundancy: Boolean): Int {
        val ports = assignments.map { it.portID }.toSet()
        if (!redundancy) return ports.size
        return if (usesXDBoxes) ports.count { it.xdSection == XDSection.A || it.xdSection == XDSection.C }
        else ports.count { it.portNumber % 2 == 1 }
    }

    /** The port of the first chain (the primary, as it is added before its backup) through [coord]. */
    fun portID(coord: PanelCoord): XDPortID? =
        assignments.firstOrNull { coord in it.panelChain }?.portID
}

/**
 * A port on a Helios network switch: switches 1–8 of a processor, ports 1–12 each. It is stored as
 * an [XDPortID] whose section letter is the switch (1 → A … 8 → H).
 */
data class HeliosPortID(
    val processorIndex: Int,
    val switchNum: Int,
    val portNumber: Int
) {
    fun makeAssignment(chain: List<PanelCoord>): SignalPortAssignment =
        SignalPortAssignment(XDPortID(processorIndex, XDSection.entries[switchNum - 1], portNumber), chain)
}

// ── Power wiring ──────────────────────────────────────────────────────────────

/** The power wiring of a wall or group: its distros in order. Empty means nothing is routed. */
@Serializable
data class PowerWiringData(
    val distros: List<PowerDistro> = emptyList()
)

/** One power distro (0-based [index] within the wiring) with its Socapex outputs. */
@Serializable
data class PowerDistro(
    val index: Int = 0,
    val socapexOutputs: List<SocapexOutput> = emptyList()
) {
    companion object {
        private val phases = listOf(PowerPhase.X, PowerPhase.Y, PowerPhase.Z)

        /**
         * An empty distro: 8 Socapex outputs of 6 TRUE 1 circuits each, the circuits of an output
         * taking the phases X, Y, Z, X, Y, Z.
         */
        fun make(index: Int): PowerDistro = PowerDistro(
            index = index,
            socapexOutputs = List(8) {
                SocapexOutput(circuits = List(6) { c -> True1Circuit(phase = phases[c % 3]) })
            }
        )
    }
}

/** One Socapex output: a 6-circuit multicable. */
@Serializable
data class SocapexOutput(
    val circuits: List<True1Circuit> = emptyList(),
    /** Added by hand, so it counts as a cable even while it carries no panels. */
    val isManuallyAdded: Boolean = false
) {
    val totalPanels: Int get() = circuits.sumOf { it.panelChain.size }
}
