/*
 * Checks the names kotlinx Json writes for model enums, and WiringRoutingMode's start-corner and
 * major-order flags.
 */
package com.lorlanix.models

import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ModelEnumsTest {
    @Test
    fun `routing modes keep the legacy ordinal order and their serial names tell the start corner`() {
        // Project files store wiringRoutingMode as ordinals 0..7, migrated to these names.
        val legacy = listOf("tlColMajor", "tlRowMajor", "trColMajor", "trRowMajor",
            "blColMajor", "blRowMajor", "brColMajor", "brRowMajor")
        assertEquals(legacy.map { "\"$it\"" }, WiringRoutingMode.entries.map { Json.encodeToString(it) })
        // From each legacy name: a first letter 't' means startTop, a second letter 'l' means
        // startLeft, and the suffix tells column-major. The name is passed as the failure message
        // so a failure shows which mode broke.
        for ((i, mode) in WiringRoutingMode.entries.withIndex()) {
            assertEquals(legacy[i].startsWith("t"), mode.startTop, legacy[i])
            assertEquals(legacy[i][1] == 'l', mode.startLeft, legacy[i])
            assertEquals(legacy[i].endsWith("ColMajor"), mode.isColumnMajor, legacy[i])
        }
        // PowerWattFormula.ADJUSTED is written as "atBrightness", not under its own name.
        assertEquals(listOf("\"fullWhite\"", "\"atBrightness\""),
            listOf(PowerWattFormula.FULL_WHITE, PowerWattFormula.ADJUSTED).map { Json.encodeToString(it) })
    }
}
