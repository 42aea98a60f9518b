package com.lorlanix.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.ScreenUnit

/** The gear of one screen unit, stored under [key] (its screenUnitKey). */
data class UnitGearList(
    val key: String,
    val unit: ScreenUnit,
    val items: List<GearItem>
)
