/*
 * Tests InventoryCsvParser.parseCSV, which reads CSV text into a map from item name to
 * InventoryEntry(stock, category, notes, cases). The first line is always treated as a header. The
 * tests cover plain rows, quoted fields, short or bad rows, repeated names, and the bundled
 * genericDefaultCSV parsing back into entries.
 */
package com.lorlanix.inventory

import com.lorlanix.models.InventoryEntry
import com.lorlanix.models.ProductType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InventoryCsvParserTest {
    @Test
    fun `rows become entries keyed by name, header skipped`() {
        // The last row ends in "\r\n", yet its name and fields come out without a trailing
        // carriage return. Its empty notes and cases fields become "" and 0.
        val csv = "Canonical Name,In Stock,Category,Notes,Cases\n" +
            "ROE GP Base Bar (2W),36,Rigging-Floor,Standard,3\n" +
            "Socapex Cable,12,Power,,\r\n"
        assertEquals(
            mapOf(
                "ROE GP Base Bar (2W)" to InventoryEntry(36, "Rigging-Floor", "Standard", 3),
                "Socapex Cable" to InventoryEntry(12, "Power", "", 0),
            ),
            InventoryCsvParser.parseCSV(csv),
        )
    }

    @Test
    fun `quoted fields keep their commas and a doubled quote is one quote`() {
        // In the last row the whole first field is quoted, so the doubled quote inside it becomes
        // the single quote of `24" Level`.
        val csv = "Canonical Name,In Stock,Category,Notes,Cases\n" +
            "ROE Rear Bridge,209,Rigging-Floor,\"For ROE CB, BO, GP\",4\n" +
            "\"24\"\" Level\",6,Accessories,,\n"
        assertEquals(
            mapOf(
                "ROE Rear Bridge" to InventoryEntry(209, "Rigging-Floor", "For ROE CB, BO, GP", 4),
                "24\" Level" to InventoryEntry(6, "Accessories", "", 0),
            ),
            InventoryCsvParser.parseCSV(csv),
        )
    }

    @Test
    fun `short rows take defaults, rows without a name or stock column are skipped, a repeated name keeps the last`() {
        // Row by row: "Lonely" has no stock column and is dropped. A whitespace-only name is
        // dropped. The empty line is dropped. "abc" stock and "x" cases become 0 but the row is
        // kept. The second Safety Cable row replaces the first.
        val csv = "Canonical Name,In Stock,Category,Notes,Cases\n" +
            "Safety Cable,7\n" +
            "Lonely\n" +
            "  ,5,Signal,,\n" +
            "\n" +
            "Chain Motor (1T),abc,Rigging-Hanging,,x\n" +
            "Safety Cable,2,Rigging-Hanging,spare,1\n"
        assertEquals(
            mapOf(
                "Safety Cable" to InventoryEntry(2, "Rigging-Hanging", "spare", 1),
                "Chain Motor (1T)" to InventoryEntry(0, "Rigging-Hanging", "", 0),
            ),
            InventoryCsvParser.parseCSV(csv),
        )
        // The header line can hold any text, and a last row with no newline after it is still
        // read. The missing category, notes and cases take their defaults.
        assertEquals(
            mapOf("Safety Cable" to InventoryEntry(7, "", "", 0)),
            InventoryCsvParser.parseCSV("header\nSafety Cable,7"),
        )
    }

    @Test
    fun `the generic default inventory parses back, the hardware row winning over a product of the same name`() {
        val parsed = InventoryCsvParser.parseCSV(InventoryCsvParser.genericDefaultCSV)
        // 2 projector rows + 13 built-in products + 84 hardware rows, less the corner tile that is
        // both a product and a hardware row.
        assertEquals(98, parsed.size)
        assertEquals(InventoryEntry(0, "Fixtures", "", 0), parsed["HD Projector"])
        // Built-in product rows keep their spec in the notes field, with size, pixels, watts per
        // panel, weight and brightness joined by " | ".
        assertEquals(
            InventoryEntry(0, "Fixtures", "500x1000mm | 192x384px | 320W/panel | 20.9lbs/panel | 1500 nits", 0),
            parsed[ProductType.GRAPHITE.rawValue],
        )
        // The corner tile name appears both as a product and as a hardware row. The hardware row's
        // "Special Fixtures" entry is kept, in line with the last-row-wins rule tested above.
        assertEquals(InventoryEntry(0, "Special Fixtures", "250mmx250mmx500mm", 0), parsed[ProductType.GP_CORNER.rawValue])
        assertEquals(InventoryEntry(0, "Accessories", "", 0), parsed["24\" Level"])
        assertEquals(InventoryEntry(0, "Power", "", 0), parsed["15' Socapex Breakout to NAC3FX-W TRUE1 (Female)"])
        assertEquals(InventoryEntry(0, "Signal", "SQ200 to QD-S · 2 per SQ200", 0), parsed["100G QSFP28 Cable"])
    }
}
