/*
 * Checks how ProductGearRules.gearItemsFor turns the gear rules of a custom product spec into gear
 * rows counted over every wall that uses that spec. Each rule gives its category and quantity mode
 * as plain strings, and these are mapped to GearCategory and to a counting mode. The expected rows
 * carry the product name in their notes and insertion orders from 30000 upward.
 */
package com.lorlanix.gear

import com.lorlanix.models.CatalogGearRule
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.GearItem.GearCategory
import com.lorlanix.models.ProductType
import com.lorlanix.models.ScreenWall
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProductGearRulesTest {
    @Test
    fun `catalog rules are counted over all walls of a product`() {
        // The seven rules cover each named mode once. They also include an unknown category
        // ("Cases"), a zero rate ("Per Row", 0.0) and an unknown mode ("Per Slot"), so the
        // fallbacks are tested too.
        val spec = CustomProduct(name = "Flex 3.9", manufacturer = "Acme", wattsPerPanel = 100.0, gearRules = listOf(
            CatalogGearRule("Flex Clip", "Rigging Hardware", "Per Panel", 0.5, spare = 2, notes = "two per joint"),
            CatalogGearRule("Flex Header", "Rigging – Hanging", "Per Column", 1.0),
            CatalogGearRule("Flex PSU", "Power", "Per Kilowatt", 1.0),
            CatalogGearRule("Flex Case", "Cases", "Fixed", 2.0),
            CatalogGearRule("Flex Spreader", "Rigging Hardware", "Per Row", 0.0),
            CatalogGearRule("Flex Tool", "Accessories", "Per Screen", 1.0),
            CatalogGearRule("Flex Pin", "Rigging Hardware", "Per Slot", 0.25),
        ))
        // 4×3 + 2×2 = 16 panels in 5 rows and 6 columns on 2 screens, 16 × 100 W. The empty custom
        // wall and the Graphite wall are not counted.
        val walls = listOf(
            ScreenWall(widthPanels = 4, heightRows = 3, product = ProductType.CUSTOM, customSpec = spec),
            ScreenWall(widthPanels = 4, heightRows = 2, product = ProductType.GRAPHITE),
            ScreenWall(widthPanels = 2, heightRows = 2, product = ProductType.CUSTOM, customSpec = spec),
            ScreenWall(widthPanels = 0, heightRows = 0, product = ProductType.CUSTOM, customSpec = spec),
        )
        // Worked counts: Flex Clip is 16 panels × 0.5 = 8, keeping its spare of 2. Flex Header is
        // 4 + 2 = 6 columns. Flex Tool is 1 per screen on 2 screens. The Per Row rule gives 5 × 0
        // = 0 and emits no row.
        val items = ProductGearRules.gearItemsFor(walls)
        // Insertion orders run on without a gap past the dropped Flex Spreader (Flex Tool gets
        // 30004), so only emitted rows use up an order. A rule's own notes follow "For <product>"
        // after " · ".
        assertEquals(listOf(
            listOf("Flex Clip", GearCategory.RIGGING_HARDWARE, 8, 2, "For Flex 3.9 · two per joint", 30000),
            listOf("Flex Header", GearCategory.RIGGING_HANGING, 6, 0, "For Flex 3.9", 30001),
            // ceil(1.6 kW)
            listOf("Flex PSU", GearCategory.POWER, 2, 0, "For Flex 3.9", 30002),
            // An unknown category falls back to accessories; the zero-rate row is left out.
            listOf("Flex Case", GearCategory.ACCESSORIES, 2, 0, "For Flex 3.9", 30003),
            listOf("Flex Tool", GearCategory.ACCESSORIES, 2, 0, "For Flex 3.9", 30004),
            // An unknown mode counts per panel: ceil(16 × 0.25).
            listOf("Flex Pin", GearCategory.RIGGING_HARDWARE, 4, 0, "For Flex 3.9", 30005),
        ), items.map { listOf(it.name, it.category, it.calculated, it.spare, it.notes, it.insertionOrder) })
    }
}
