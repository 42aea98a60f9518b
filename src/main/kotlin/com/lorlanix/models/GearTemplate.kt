package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * One gear list rule: the quantity of [name] is counted from the walls by [qtyMode] and scaled by
 * [ratePerUnit]; [spareQty] spares are added on top.
 */
@Serializable
data class GearTemplate(
    val name: String,
    val category: GearItem.GearCategory,
    val qtyMode: QuantityMode,
    val ratePerUnit: Double,
    val spareQty: Int,
    val notes: String,
    val isActive: Boolean
) {
    val quantityMode: QuantityMode get() = qtyMode
    val rate: Double get() = ratePerUnit
    val spare: Int get() = spareQty
}

/** What a gear template counts; its rate multiplies that count (see GearCalculator.evaluateTemplates). */
@Serializable
enum class QuantityMode {
    PER_PANEL,
    PER_SCREEN,
    PER_ROW,
    PER_COLUMN,
    PER_KILOWATT,
    FIXED,
    SOCAPEX_DISTRO,
    SOCAPEX_CABLE,
    PER_SCREEN_WIDTH,
    CHAIN_MOTOR,
    PER_PROJECTOR_SCREEN,
    PER_NON_CARBON_PANEL,
    PER_SX40_SCREEN,
    PER_SQ200_SCREEN,
    PER_M2B_SCREEN,
    PER_S8_SCREEN,
    PER_MCTRL4K_SCREEN,
    PER_MCTRL4K_UNIT,
    PER_VX1000_UNIT,
    PER_VX4S_UNIT,
    PER_MCTRL660_UNIT,
    PER_CLX4_UNIT,
    PER_CLX16_UNIT,
    PER_CLX20_UNIT,
    PER_CLX26_UNIT,
    PER_CLX40_UNIT,
    PER_HELIOS_UNIT,
    PER_SIGNAL_PORT,
    PER_PRODUCT_PANEL,
    INTER_COLUMN_JUMPS,
    IF_GRAPHITE_EXISTS,
    PER_FLOOR_UPRIGHT
}
