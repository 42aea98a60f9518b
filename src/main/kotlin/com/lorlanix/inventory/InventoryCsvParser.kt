/*
 * Turns inventory CSV text into a map from item name to InventoryEntry, and supplies two
 * ready-made CSV documents in that same format. parseCSV splits the text on newlines, drops the
 * first line as a header and passes each remaining line to parseCSVLine. parseCSVLine splits a
 * line on commas that fall outside double quotes and turns each doubled quote inside quotes into a
 * single literal quote. genericDefaultCSV is built on first read from fixed projector rows, one
 * row per ProductType.builtinCases entry, and genericStaticInventoryRows. Both defaults share the
 * five-column header, and parseCSV reads columns by position rather than by header name.
 */
package com.lorlanix.inventory

import com.lorlanix.models.InventoryEntry
import com.lorlanix.models.ProductType
import com.lorlanix.models.toFixed

/**
 * Generic inventory CSV parser. Extremely simple by design:
 * reads Name, In Stock, Category, Notes, Cases.
 */
object InventoryCsvParser {
    /**
     * Each row maps its trimmed name to an entry built from up to five columns, and missing
     * trailing columns become "" or 0. Names are case-sensitive keys, and a repeated name
     * overwrites the earlier row, so the last occurrence wins. Splitting on newlines happens
     * before any quote handling, so a quoted field cannot span lines. A '\r' left by CRLF line
     * endings sits at the end of the last field and is removed by the trim calls.
     */
    fun parseCSV(content: String): Map<String, InventoryEntry> {
        val result = mutableMapOf<String, InventoryEntry>()
        // The first line is always discarded, even if it holds data. Empty content yields one
        // empty line, which drop(1) removes, so the result is an empty map.
        val lines = content.split('\n').drop(1) // skip header

        for (line in lines) {
            val fields = parseCSVLine(line)
            // A line with no comma outside quotes, such as the empty line after the final '\n',
            // yields one field and is skipped.
            if (fields.size < 2) continue

            val name = fields[0].trim()
            // A blank or non-numeric count becomes 0, for example "abc" gives 0. A signed value
            // such as "-3" still parses as -3.
            val inStock = fields[1].trim().toIntOrNull() ?: 0
            val category = if (fields.size > 2) fields[2].trim() else ""
            val notes = if (fields.size > 3) fields[3].trim() else ""
            // Example: "ROE GP Hanging Bar (2W),48,Rigging-Hanging,,12" splits into five fields
            // with an empty notes field, so cases is 12. A row with only four fields gets 0.
            val cases = if (fields.size > 4) fields[4].trim().toIntOrNull() ?: 0 else 0

            // A row whose name is blank after trimming is dropped even if its other columns hold
            // values.
            if (name.isNotEmpty()) {
                result[name] = InventoryEntry(inStock, category, notes, cases)
            }
        }

        return result
    }

    /**
     * Scans the line one character at a time, with inQuotes tracking whether a comma is data or a
     * separator. The result always has at least one field, and n separating commas give n+1
     * fields, so "a,b," gives ["a","b",""]. Surrounding quotes are not kept in the output and
     * fields are not trimmed here. Example: "\"24\"\" Level\",0" opens quotes, appends 24, turns
     * the doubled quote into one quote, appends " Level", closes quotes and splits at the comma,
     * giving ["24\" Level","0"].
     */
    fun parseCSVLine(line: String): List<String> {
        val fields = mutableListOf<String>()
        // Replaced, not cleared, after each separator, so earlier fields are never affected.
        var current = StringBuilder()
        var inQuotes = false
        var i = 0

        while (i < line.length) {
            val ch = line[i]
            when {
                ch == '"' -> {
                    if (inQuotes) {
                        // A doubled quote inside a quoted field is a literal quote
                        if (i + 1 < line.length && line[i + 1] == '"') {
                            current.append('"')
                            // Consumes the second quote of the pair so the shared i++ below does
                            // not read it as a closing quote.
                            i++
                        } else {
                            // After a closing quote, any characters up to the next comma are still
                            // appended to the same field.
                            inQuotes = false
                        }
                    } else {
                        // A quote opens quoting even in the middle of a field. Text before it
                        // stays in the field and the quote itself is dropped. With no closing
                        // quote, the rest of the line becomes one field.
                        inQuotes = true
                    }
                }
                // Commas inside quotes fall through to the else branch and are kept as text.
                ch == ',' && !inQuotes -> {
                    fields.add(current.toString())
                    current = StringBuilder()
                }
                else -> current.append(ch)
            }
            i++
        }
        // Adds the final field, which has no comma after it. This is why an empty line yields [""]
        // rather than an empty list.
        fields.add(current.toString())
        return fields
    }

    /** Generic starter inventory. */
    val genericDefaultCSV: String by lazy {
        val sb = StringBuilder()
        // This header is the first line, so parseCSV discards it. The column order is what matters
        // for parsing.
        sb.append("Canonical Name,In Stock,Category,Notes,Cases\n")

        // Generic projector placeholders + every built-in product type.
        val productRows = buildList {
            // The trailing empty notes and cases columns make parseCSV store empty notes and 0
            // cases.
            add("HD Projector,0,Fixtures,,")
            add("4K Projector,0,Fixtures,,")
            ProductType.builtinCases.forEach { p ->
                val n = "${p.panelWidthMM.toInt()}x${p.panelHeightMM.toInt()}mm | ${p.pixelsWide}x${p.pixelsTall}px | ${p.wattsPerPanel.toInt()}W/panel | ${p.weightPerFullTile.toFixed(1)}lbs/panel | ${p.maxNits} nits"
                // Quoting a name that contains a comma keeps it as one field in parseCSVLine, so
                // the name is not cut at the comma.
                val name = if (p.rawValue.contains(',')) "\"${p.rawValue}\"" else p.rawValue
                // The notes string gets the same quoting treatment, so a comma inside it does not
                // move the cases column.
                val notes = if (n.contains(',')) "\"$n\"" else n
                // Every built-in product row starts with stock 0 in the Fixtures category.
                add("$name,0,Fixtures,$notes,")
            }
        }
        // Each row gets its own newline because parseCSV treats '\n' as the only row separator.
        for (row in productRows) {
            sb.append(row).append('\n')
        }

        // Generic hardware/accessory set.
        // Every row, including the last, ends in '\n'. The resulting empty final line is skipped
        // by parseCSV.
        for (row in genericStaticInventoryRows) {
            // The static rows come after the product-type rows. When a name repeats, parseCSV
            // keeps the later row.
            sb.append(row).append('\n')
        }

        // The lazy block returns this string. Because the block runs only on first read,
        // genericStaticInventoryRows, declared below, has already been set by the object's
        // initializer by the time it is used.
        sb.toString()
    }

    /**
     * Each entry is already a complete CSV row with stock 0 and an empty cases column. A name that
     * contains a double quote is wrapped in quotes with the inner quote doubled, as in the "24""
     * Level" row, so parseCSVLine restores one quote mark. Notes joined with "·" have no commas
     * and need no quoting.
     */
    private val genericStaticInventoryRows: List<String> = listOf(
        // Special Fixtures
        "ROE GP 2.6mm LED Corner Tile,0,Special Fixtures,250mmx250mmx500mm,",
        "ROE GP 2.6mm LED Round Corner Tile (BL),0,Special Fixtures,500mmx500mm,",
        "ROE GP 2.6mm LED Round Corner Tile (BR),0,Special Fixtures,500mmx500mm,",
        "ROE GP 2.6mm LED Round Corner Tile (TL),0,Special Fixtures,500mmx500mm,",
        "ROE GP 2.6mm LED Round Corner Tile (TR),0,Special Fixtures,500mmx500mm,",
        "ROE GP 2.6mm LED BIG Triangle Tile (BL),0,Special Fixtures,500mmx1000mm,",
        "ROE GP 2.6mm LED BIG Triangle Tile (BR),0,Special Fixtures,500mmx1000mm,",
        "ROE GP 2.6mm LED BIG Triangle Tile (TL),0,Special Fixtures,500mmx1000mm,",
        "ROE GP 2.6mm LED BIG Triangle Tile (TR),0,Special Fixtures,500mmx1000mm,",
        "ROE GP 2.6mm LED Triangle Tile (BL),0,Special Fixtures,500mmx500mm,",
        "ROE GP 2.6mm LED Triangle Tile (BR),0,Special Fixtures,500mmx500mm,",
        "ROE GP 2.6mm LED Triangle Tile (TL),0,Special Fixtures,500mmx500mm,",
        "ROE GP 2.6mm LED Triangle Tile (TR),0,Special Fixtures,500mmx500mm,",
        "ROE BO2 2.84mm Corner Tile L,0,Special Fixtures,,",
        "ROE BO2 2.84mm Corner Tile R,0,Special Fixtures,,",
        "ROE BO3 3.47mm Corner Tile L,0,Special Fixtures,,",
        "ROE BO3 3.47mm Corner Tile R,0,Special Fixtures,,",
        // Rigging
        "ROE GP Hanging Bar (2W),0,Rigging-Hanging,,",
        "ROE GP Hanging Bar (1W),0,Rigging-Hanging,,",
        "ROE CB 1.2m Hanger,0,Rigging-Hanging,,",
        "ROE CB .6m Hanger,0,Rigging-Hanging,,",
        "ROE BO Hanging Bar (2W),0,Rigging-Hanging,,",
        "ROE BO Hanging Bar (1W),0,Rigging-Hanging,,",
        "ROE GP Hanging Bar / Foot (Corner),0,Rigging-Hanging,,",
        "Chain Motor (1T),0,Rigging-Hanging,,",
        "Hanging Hardware Kit,0,Rigging-Hanging,,",
        "Safety Cable,0,Rigging-Hanging,,",
        // Rigging-Floor
        "ROE GP Base Bar (2W),0,Rigging-Floor,,",
        "ROE GP Base Bar (1W),0,Rigging-Floor,,",
        "ROE CB Base Bar (1W),0,Rigging-Floor,,",
        "ROE BO Base Bar (2W),0,Rigging-Floor,,",
        "ROE BO Base Bar (1W),0,Rigging-Floor,,",
        "ROE BO Corner Foot,0,Rigging-Floor,,",
        "ROE Universal Base Truss,0,Rigging-Floor,,",
        "ROE 1M Rear Truss,0,Rigging-Floor,,",
        "ROE Rear Bridge,0,Rigging-Floor,,",
        "ROE Rear Bridge Adapter (CB),0,Rigging-Floor,,",
        "50lb Black LED bag,0,Rigging-Floor,,",
        "Ground Support Base Plate,0,Rigging-Floor,,",
        "Ground Support Upright,0,Rigging-Floor,,",
        // Rigging-Hardware
        "Truss Section (3m),0,Rigging-Hardware,,",
        // Signal
        "Brompton Tessera SX40 Processor,0,Signal,,",
        "Brompton Tessera SQ200 Processor,0,Signal,,",
        "Brompton Tessera M2B Processor,0,Signal,,",
        "Brompton Tessera S8 Processor,0,Signal,,",
        "Brompton Tessera XD Distribution Unit,0,Signal,,",
        "Brompton QD-S Distribution Unit,0,Signal,,",
        "Novastar MX20 Controller,0,Signal,6x1GbE · 3.9M px,",
        "Novastar MX30 Controller,0,Signal,10x1GbE · 6.5M px,",
        "Novastar MX40 Pro Controller,0,Signal,20/40x1GbE · 9M px,",
        "Novastar KC40 Controller,0,Signal,20x1GbE · 9M px,",
        "Novastar KU20 Controller,0,Signal,6x1GbE · 3.9M px,",
        "Novastar CVT10-S Fiber Box,0,Signal,18W · single-mode,",
        "Novastar CVT10-M Fiber Box,0,Signal,18W · multimode,",
        "Novastar CVT10 Pro-S Fiber Box,0,Signal,22W · single-mode,",
        "Novastar CVT10 Pro-M Fiber Box,0,Signal,22W · multimode,",
        "Novastar CVT4K-S Fiber Box,0,Signal,21W · single-mode,",
        "Novastar CVT4K-M Fiber Box,0,Signal,21W · multimode,",
        "Dual LC Single Mode Fiber Cable,0,Signal,,",
        "Dual LC Multimode Fiber Cable,0,Signal,,",
        "6' HDMI Cable,0,Signal,,",
        "1GbE Ethernet Cable,0,Signal,1 per signal port,",
        "2.5GbE Ethernet Cable,0,Signal,Helios 2.5GbE ports,",
        "LC Fiber Cable,0,Signal,Generic fiber for XD/CVT/Helios runs,",
        "100G QSFP28 Cable,0,Signal,SQ200 to QD-S · 2 per SQ200,",
        "Ethercon Jumper,0,Signal,,",
        "Opticon Duo Fiber / Cat6a Cable,0,Signal,,",
        // Power
        "TRUE1 Jumper,0,Power,,",
        "Socapex Distro (400A),0,Power,,",
        "Socapex Distro (200A),0,Power,,",
        "Socapex Distro (100A),0,Power,,",
        "Socapex Cable,0,Power,,",
        "PowerCON TRUE1 Cable (6m),0,Power,,",
        "\"15' Socapex Breakout to NAC3FX-W TRUE1 (Female)\",0,Power,,",
        // Rigging-Hardware extended
        "ROE GP2 3-Way (1) Corner Bracket,0,Rigging-Hardware,316011-00073 · 3 screws,",
        "ROE GP2 4-Way (2) Corner Bracket,0,Rigging-Hardware,316011-00074 · 4 screws,",
        "ROE GP2 2-Way (3) Corner Bracket,0,Rigging-Hardware,316011-00079 · 2 screws,",
        "ROE GP2 2-Way (4) Corner Bracket,0,Rigging-Hardware,316011-00078 · 2 screws,",
        "ROE GP2 3-Way (5) Corner Bracket,0,Rigging-Hardware,316011-00076 · 3 screws,",
        "ROE GP2 3-Way (6) Corner Bracket,0,Rigging-Hardware,316011-00077 · 3 screws,",
        // Accessories
        "DeWALT 3 x 360 Line Laser,0,Accessories,,",
        "\"24\"\" Level\",0,Accessories,,",
        "Dead-Blow Mallet ( LED Only ),0,Accessories,,",
        "ROE GP Service Vacuum Kit,0,Accessories,,",
    )

    /** The ETS-flavored default CSV. */
    val etsDefaultCSV: String = """Canonical Name,In Stock,Category,Notes,Cases
ROE GP 2.6mm LED Tile (FULL),500,Fixtures,500mmx1000mm,8
ROE GP 2.6mm LED Tile (HALF),100,Fixtures,500mmx1000mm,16
GP2.6 Replacement Modules,74,Accessories,,
ROE CB3 3.75mm LED Tile,200,Fixtures,500mmx1000mm,7
ROE BO3 3.47mm LED Tile,500,Fixtures,,8
ROE BO2 2.84mm LED Tile,31,Fixtures,,8
Absen PL 2.5 Tiles,0,Fixtures,,
ROE BO2 2.84mm Corner Tile L,4,Special Fixtures,,
ROE BO2 2.84mm Corner Tile R,3,Special Fixtures,,
ROE BO3 3.47mm Corner Tile L,8,Special Fixtures,,
ROE BO3 3.47mm Corner Tile R,8,Special Fixtures,,
ROE GP 2.6mm LED Corner Tile,104,Special Fixtures,250mmx250mmx500mm,6
ROE GP 2.6mm LED Round Corner Tile (BL),8,Special Fixtures,500mmx500mm,5
ROE GP 2.6mm LED Round Corner Tile (BR),8,Special Fixtures,500mmx500mm,5
ROE GP 2.6mm LED Round Corner Tile (TL),8,Special Fixtures,500mmx500mm,5
ROE GP 2.6mm LED Round Corner Tile (TR),8,Special Fixtures,500mmx500mm,5
ROE GP 2.6mm LED BIG Triangle Tile (BL),24,Special Fixtures,500mmx1000mm,5
ROE GP 2.6mm LED BIG Triangle Tile (BR),24,Special Fixtures,500mmx1000mm,5
ROE GP 2.6mm LED BIG Triangle Tile (TL),24,Special Fixtures,500mmx1000mm,5
ROE GP 2.6mm LED BIG Triangle Tile (TR),24,Special Fixtures,500mmx1000mm,5
ROE GP 2.6mm LED Triangle Tile (BL),8,Special Fixtures,500mmx500mm,5
ROE GP 2.6mm LED Triangle Tile (BR),8,Special Fixtures,500mmx500mm,5
ROE GP 2.6mm LED Triangle Tile (TL),8,Special Fixtures,500mmx500mm,5
ROE GP 2.6mm LED Triangle Tile (TR),8,Special Fixtures,500mmx500mm,5
ROE GP Hanging Bar (2W),48,Rigging-Hanging,,12
ROE GP Hanging Bar (1W),48,Rigging-Hanging,,24
ROE CB 1.2m Hanger,33,Rigging-Hanging,,12
ROE CB .6m Hanger,8,Rigging-Hanging,,24
ROE BO Hanging Bar (2W),22,Rigging-Hanging,,12
ROE BO Hanging Bar (1W),51,Rigging-Hanging,,24
ROE GP Hanging Bar / Foot (Corner),28,Rigging-Hanging,,
ROE GP Base Bar (2W),36,Rigging-Floor,,
ROE GP Base Bar (1W),24,Rigging-Floor,,
ROE CB Base Bar (1W),24,Rigging-Floor,,
ROE BO Base Bar (2W),25,Rigging-Floor,,
ROE BO Base Bar (1W),30,Rigging-Floor,,
ROE BO Corner Foot,10,Rigging-Floor,,
ROE Back (GP/BO) Base Truss,12,Rigging-Floor,Standard,
ROE Back (SHORT BO) Base Truss,8,Rigging-Floor,Special projects,
ROE Universal Base Truss,35,Rigging-Floor,"For ROE CB, BO, GP",
ROE Universal Base Truss (Short),4,Rigging-Floor,Special projects,
ROE 0.5M Rear Truss,4,Rigging-Floor,,
ROE 1.2M Rear Truss,36,Rigging-Floor,,
ROE 1M Rear Truss,171,Rigging-Floor,Standard,
ROE Rear Bridge,209,Rigging-Floor,"For ROE CB, BO, GP",
ROE Rear Bridge Adapter (CB),36,Rigging-Floor,CB Only,
50lb Black LED bag,330,Rigging-Floor,,
Brompton Tessera SX40 Processor,12,Signal,4k canvas - 9million pixel capacity - 4 10GbE ports,
Brompton Tessera M2B Processor,4,Signal,1080p canvas - 1.3million pixel capacity - 4 1GbE ports,
Brompton Tessera S8 Processor,6,Signal,4k canvas - 4.5million pixel capacity - 8 1GbE ports,
Brompton Tessera XD Distribution Unit,36,Signal,10 1GbE ports,4
6' HDMI Cable,0,Signal,,
5' Ethercon Cable (UNSHIELDED),46,Signal,,
10' Ethercon Cable (UNSHIELDED),34,Signal,,
15' Ethercon Cable (UNSHIELDED),26,Signal,,
25' Ethercon Cable (UNSHIELDED),35,Signal,,
33' Ethercon Cable (UNSHIELDED),98,Signal,,
50' Ethercon Cable (UNSHIELDED),28,Signal,,
100' Ethercon Cable (UNSHIELDED),28,Signal,,
150' 4x Ethercon Snake,7,Signal,,
10' Cat6 Cable,489,Signal,,
25' CAT6 Cable,1078,Signal,,
50' CAT6 Cable,414,Signal,,
Ethercon Barrel,106,Signal,,
20M Duplex Mode Fiber Patch Cable LC - LC,11,Signal,,
100' 4 Ch LC Single Mode Fiber Cable,20,Signal,,
250' 12 Ch LC Single Mode Fiber Tactical Cable,2,Signal,,
250' 4 Ch LC Single Mode Fiber Cable,11,Signal,,
LC to LC Fiber Barrel,76,Signal,,
1000' OpticalCON DUO Singlemode Fiber Tactical Cable w/Reel,2,Signal,,
250' OpticalCON LITE Singlemode Fiber Tac Cable w/Reel,2,Signal,,
500' OpticalCON DUO Singlemode Fiber Tactical Cable w/Reel,16,Signal,,
500' OpticalCON DUO Singlemode XTREME Fiber Tactical Cable Reel,1,Signal,,
1' Ethercon Jumper,584,Signal,For BO,
2' Ethercon Jumper (GP2),681,Signal,For GP,
2' TRUE1 Jumper (GP2),635,Power,For GP,
1' TRUE1 Jumper (BO),512,Power,For BO,
TRUE1 2fer (LED),92,Power,,
5' TRUE1 Cable,54,Power,,
10' TRUE1 Cable,61,Power,,
15' TRUE1 Cable,28,Power,,
30' TRUE1 Cable,48,Power,,
30' TRUE1 to Edison Cable,24,Power,,
Distro 48ch 400A LED,6,Power,400A SOCAx8,
Distro ch 100A LED,1,Power,100A SOCAx2,
"15' Socapex Breakout to NAC3FX-W TRUE1 (Female)",33,Power,,
"100' Socapex 19 pin, 6-circuit, MultiCable, 208V/20A",31,Power,,
"50' Socapex 19 pin, 6-circuit, MultiCable, 208V/20A",32,Power,,
DeWALT 3 x 360 Line Laser,1,Accessories,,
PLS 180 Green Cross Laser Level,1,Accessories,,
"24"" Level",6,Accessories,,
Dead-Blow Mallet ( LED Only ),6,Accessories,,
Square Wood Pad,70,Accessories,,
Wood Plank,10,Accessories,,
90-Degree Outer-Arc Connection Plate 2 Hole (Middle) GP,12,Accessories,,
90-Degree Outer-Arc Connection Plate 2 Hole (Top & Bottom) GP,12,Accessories,,
90-Degree Outer-Arc Connection Plate 4 Hole GP,24,Accessories,,
ROE BO 2.5 Degree Angle Bracket,205,Accessories,,
ROE BO 90 Degree 2 Way Corner Bracket,12,Accessories,,
ROE BO 90 Degree 2 Way Middle Bracket,12,Accessories,,
ROE BO 90 Degree 4 Way Corner Bracket,8,Accessories,,
ROE CB 2-Way CURVE Connector,48,Accessories,,
ROE CB 2-WAY FLAT Connector,53,Accessories,,
ROE CB 4-Way CURVE Connector,100,Accessories,,
ROE CB 4-WAY FLAT Connector,200,Accessories,,
ROE GP2 2-Way (3) Corner Bracket,35,Accessories,,
ROE GP2 2-Way (4) Corner Bracket,35,Accessories,,
ROE GP2 3-Way (1) Corner Bracket,92,Accessories,,
ROE GP2 3-Way (5) Corner Bracket,35,Accessories,,
ROE GP2 3-Way (6) Corner Bracket,35,Accessories,,
ROE GP2 4-Way (2) Corner Bracket,70,Accessories,,
ROE GP2 Big Triangle Connector-A (3 Screws),20,Accessories,,
ROE GP2 Big Triangle Connector-B (2 Screws),10,Accessories,,
ROE GP2 Big Triangle Connector-B (3 Screws),10,Accessories,,
ROE GP2 Big Triangle Connector-C (2 Screws),10,Accessories,,
ROE GP2 Big Triangle Connector-D (2 Screws),40,Accessories,,
ROE GP2 Big Triangle Connector-E (2 Screws),10,Accessories,,
ROE GP2 Ceiling Connection Plate (4 Screws),40,Accessories,i-Bolt,
ROE GP2 Ceiling Connection Plate A (2 Screws),10,Accessories,i-Bolt,
ROE GP2 Triangle/Round (10) Corner Bracket,20,Accessories,,
ROE GP2 Triangle/Round (1) Corner Bracket,20,Accessories,,
ROE GP2 Triangle/Round (2) Corner Bracket,20,Accessories,,
ROE GP2 Triangle/Round (3) Corner Bracket,20,Accessories,,
ROE GP2 Triangle/Round (4) Corner Bracket,20,Accessories,,
ROE GP2 Triangle/Round (5) Corner Bracket,20,Accessories,,
ROE GP2 Triangle/Round (6) Corner Bracket,20,Accessories,,
ROE GP2 Triangle/Round (7) Corner Bracket,20,Accessories,,
ROE GP2 Triangle/Round (8) Corner Bracket,20,Accessories,,
ROE GP2 Triangle/Round (9) Corner Bracket,20,Accessories,,
"""
}
