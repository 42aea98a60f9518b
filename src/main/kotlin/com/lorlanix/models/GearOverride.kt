/*
 * Holds two optional integers, each null unless set.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept input missing either field.
 */
@Serializable
data class GearOverride(
    val calculated: Int? = null,
    val spare: Int? = null
)
