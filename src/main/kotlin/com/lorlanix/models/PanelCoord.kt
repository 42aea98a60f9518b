/*
 * Serializable column and row position tied to a wall's UUID.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding requires col, row and wallID.
 */
@Serializable
data class PanelCoord(
    var col: Int,
    var row: Int,
    @Serializable(with = UuidSerializer::class)
    var wallID: UUID
)
