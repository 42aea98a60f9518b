package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A TRUE 1 circuit on one power phase, with the chain of panel positions it covers.
 */
@Serializable
data class True1Circuit(
    @Serializable(with = UuidSerializer::class) var id: UUID = UUID.randomUUID(),
    var phase: PowerPhase,

    /** Branches of a Y-cable split circuit, each its own chain; null for a single chain. */
    var yCableBranches: List<List<PanelCoord>>? = null,

    /** Panel positions on this TRUE 1 chain. */
    var panelChain: List<PanelCoord> = emptyList()
) {
    /**
     * Shared by every circuit as a compile-time constant, so it is never serialized and cannot
     * differ per circuit.
     */
    companion object {
        /** Safe wattage limit for one TRUE 1 circuit. */
        const val safeWatts: Double = 1920.0
    }
}
