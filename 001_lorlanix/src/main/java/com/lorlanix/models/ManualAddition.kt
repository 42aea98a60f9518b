package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Decoding without an id assigns a fresh random UUID; category defaults to ADDITIONS.
 */
@Serializable
data class ManualAddition(
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),
    var clientID: String,
    var itemName: String,
    var qty: Int,
    var category: GearItem.GearCategory = GearItem.GearCategory.ADDITIONS
)
