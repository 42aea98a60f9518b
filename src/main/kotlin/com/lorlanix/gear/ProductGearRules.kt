/*
 * Turns gear rules attached to custom-product walls into gear items. Non-empty custom walls that
 * have rules are grouped by display name, and their panel, row, column, screen and wattage totals
 * are summed per group. Each rule then yields one item whose quantity comes from its quantity mode
 * over those totals.
 */
package com.lorlanix.gear

import com.lorlanix.models.CatalogGearRule
import com.lorlanix.models.GearItem
import com.lorlanix.models.ProductType
import com.lorlanix.models.ScreenWall
import kotlin.math.ceil

/**
 * Materializes catalog-defined [com.lorlanix.models.CatalogGearRule]s from every
 * custom product in use into concrete [GearItem] rows.
 *
 * Walls are grouped per custom product display name; quantities are computed
 * from each rule's quantity mode over the group's totals.
 */
object ProductGearRules {

    fun gearItemsFor(walls: List<ScreenWall>): List<GearItem> {
        val custom = walls.filter {
            it.product == ProductType.CUSTOM && !it.isEmpty && it.customSpec?.gearRules?.isNotEmpty() == true
        }
        if (custom.isEmpty()) return emptyList()

        val out = mutableListOf<GearItem>()
        // A single counter across all groups gives the emitted items consecutive insertion order
        // values starting at 30000.
        var order = 30000
        for (group in custom.groupBy { it.customSpec!!.displayName }.values) {
            // Each group uses the spec of its first wall, so walls that share a display name share
            // that wall's rules.
            val spec = group.first().customSpec!!
            val panels = group.sumOf { it.totalPanelCount }
            val rows = group.sumOf { it.heightRows }
            val cols = group.sumOf { it.widthPanels }
            val screens = group.size
            // Walls with no power figure add 0 watts.
            val watts = group.sumOf { it.powerWatts ?: 0.0 }
            for (rule in spec.gearRules!!) {
                val qty = quantityFor(rule, panels, rows, cols, screens, watts)
                // Rules that work out to zero or fewer items produce no row.
                if (qty <= 0) continue
                // A category string that matches no known raw value falls back to accessories.
                val category = GearItem.GearCategory.entries.firstOrNull { it.rawValue == rule.category }
                    ?: GearItem.GearCategory.ACCESSORIES
                out += GearItem(
                    name = rule.name,
                    category = category,
                    calculated = qty,
                    spare = rule.spare,
                    notes = buildString {
                        append("For ")
                        append(spec.shortDisplayName)
                        // Notes read "For " plus the short name, with " · " and the rule's notes
                        // appended only when those are not blank.
                        if (rule.notes.isNotBlank()) append(" · ").append(rule.notes)
                    }
                ).apply { insertionOrder = order++ }
            }
        }
        return out
    }

    /**
     * Quantities round up, so 25 panels at rate 0.1 give 3, and 1500 W in kilowatt mode at rate 2
     * gives 3. "Fixed" truncates the rate, and an unrecognized mode is counted per panel.
     */
    private fun quantityFor(
        rule: CatalogGearRule,
        panels: Int,
        rows: Int,
        cols: Int,
        screens: Int,
        watts: Double
    ): Int = when (rule.quantityMode) {
        "Per Panel" -> ceil(panels * rule.rate).toInt()
        "Per Row" -> ceil(rows * rule.rate).toInt()
        "Per Column" -> ceil(cols * rule.rate).toInt()
        "Per Screen" -> ceil(screens * rule.rate).toInt()
        "Per Kilowatt" -> if (watts > 0) ceil((watts / 1000.0) * rule.rate).toInt() else 0
        "Fixed" -> rule.rate.toInt()
        else -> ceil(panels * rule.rate).toInt()
    }
}
