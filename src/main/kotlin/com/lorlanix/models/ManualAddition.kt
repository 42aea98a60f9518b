package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Decoding without an id assigns a fresh random UUID; category defaults to ADDITIONS.
 * Serialized with kotlinx; id uses UuidSerializer because UUID has no built-in serializer, and
 * defaults to a random UUID.
 */
@Serializable
data class ManualAddition(
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),
    var clientID: String,
    var itemName: String,
    var qty: Int,
    var category: GearItem.GearCategory = GearItem.GearCategory.ADDITIONS,
    // Key of the screen unit the addition belongs to; null for a project-wide addition.
    var screenUnitID: String? = null,
)
