/*
 * Round-trip and migration tests for project persistence, where encodeProject writes JSON bytes
 * and decodeProject reads them back or yields null. The first test fills in nearly every project
 * field. It checks that enum fields appear in their on-disk forms: the routing mode as a number,
 * and the watt formula and power standard as display strings. It then decodes the project and
 * re-encodes it to confirm that both the data and the text match. The second test feeds an older
 * JSON layout and checks the enum mapping, the schema version and the legacy flag. The third
 * checks that bad bytes decode to null.
 */
package com.lorlanix.persistence

import com.lorlanix.models.GearItem
import com.lorlanix.models.GearOverride
import com.lorlanix.models.LogoEntry
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.PowerStandard
import com.lorlanix.models.PowerWattFormula
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.SavedScreenPosition
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SummaryBreakoutAssignment
import com.lorlanix.models.WiringRoutingMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProjectDataTest {
    @Test
    fun `encode then decode gives the same project, enums written in their legacy on-disk form`() {
        // The main wall sets a routing mode, a watt formula and a power standard so that each
        // one's written form can be looked for in the JSON text.
        val main = ScreenWall(
            name = "Main", widthPanels = 4, heightRows = 3, brightnessPercent = 80.0,
            wiringRoutingMode = WiringRoutingMode.TL_COL_MAJOR,
            powerWattFormula = PowerWattFormula.ADJUSTED,
            screenPowerStandard = PowerStandard.EU16_1P,
        )
        // The side wall uses a different power standard, so two distinct standard strings must
        // appear in the output.
        val side = ScreenWall(name = "Side", widthPanels = 2, heightRows = 2, screenPowerStandard = PowerStandard.USA)
        val logo = LogoEntry(name = "Client", imageData = byteArrayOf(1, 2, 3))
        val data = ProjectData(
            projectName = "Arena",
            walls = listOf(main, side),
            logos = listOf(logo),
            selectedLogoID = logo.id,
            summaryPDFVersion = 2,
            manualAdditions = listOf(ManualAddition(clientID = "GENERIC", itemName = "Safety Cable", qty = 4, category = GearItem.GearCategory.RIGGING_HANGING)),
            gearOverrides = mapOf("Socapex Cable" to GearOverride(calculated = 6)),
            perScreenOverrides = mapOf("unit-1" to mapOf("Safety Cable" to GearOverride(spare = 2))),
            overlayShowCoords = false,
            producerShowGapSpacing = false,
            summaryExportForBreakout = "Stage",
            summaryBreakouts = listOf("Stage"),
            summaryBreakoutAssignments = listOf(SummaryBreakoutAssignment("unit-1", "Stage")),
            processorConfigs = listOf(ProcessorConfig("g1", 0, displayNumber = 3.0, includedScreens = listOf(main.id.toString()),
                screenPositions = mapOf(main.id.toString() to SavedScreenPosition(0, 384)))),
            liveMonitorIps = listOf("192.0.2.10"),
            liveMonitorStacks = listOf(listOf("192.0.2.10")),
            liveMonitorLog = listOf("connected"),
            schemaVersion = 1,
        )

        val bytes = encodeProject(data)
        // The encoded bytes are read as UTF-8 text so that the JSON fragments can be searched for
        // directly.
        val text = bytes.decodeToString()
        // TL_COL_MAJOR is written as the number 0, while ADJUSTED is written as the lowercase
        // string "adjusted" and the standards as their full display names.
        assertTrue("\"wiringRoutingMode\":0" in text)
        assertTrue("\"powerWattFormula\":\"adjusted\"" in text)
        assertTrue("\"screenPowerStandard\":\"EU16 230V Single Phase\"" in text)
        assertTrue("\"screenPowerStandard\":\"USA 208V\"" in text)

        // The !! makes the test fail at once if decoding returns null.
        val back = decodeProject(bytes)!!
        assertEquals(data, back)
        // A wall read from a current-format file is not flagged legacy, in contrast to the
        // legacy-file test below.
        assertFalse(back.walls[0].legacyLayout)
        // Every other field (logo bytes, overrides, plans, live monitor lists) survives too.
        assertEquals(text, encodeProject(back).decodeToString())
    }

    @Test
    fun `a legacy file decodes with its old encodings migrated and every wall flagged legacy`() {
        // The old layout has no schemaVersion, keeps brightnessPercent at project level and stores
        // the routing modes as numbers 2 and 7. It also uses longer formula names and, on the
        // second wall, puts spaces after the colons.
        val legacy = """
            {"projectName":"Old Show","brightnessPercent":60.0,
             "walls":[
               {"name":"Main","widthPanels":4,"heightRows":3,"wiringRoutingMode":2,
                "powerWattFormula":"Max (Full White)","screenPowerStandard":"EU16 230V Single Phase"},
               {"name":"Side","widthPanels":2,"heightRows":2,"wiringRoutingMode": 7,
                "powerWattFormula": "At Brightness","screenPowerStandard": "USA 120V"}
             ],
             "manualAdditions":[
               {"clientID":"GENERIC","itemName":"Safety Cable","qty":4,"category":"RIGGING_HANGING"},
               {"clientID":"GENERIC","itemName":"Ethercon Jumper","qty":9,"category":"CONTROL"}
             ]}
        """.trimIndent()

        // encodeToByteArray gives the UTF-8 bytes that decodeProject expects.
        val data = decodeProject(legacy.encodeToByteArray())!!
        assertEquals("Old Show", data.projectName)
        // A file with no schemaVersion comes back as version 1.
        assertEquals(1, data.schemaVersion)
        assertEquals(60.0, data.brightnessPercent)
        val (main, side) = data.walls
        // Legacy routing number 2 becomes TR_COL_MAJOR and "Max (Full White)" becomes FULL_WHITE.
        assertEquals(WiringRoutingMode.TR_COL_MAJOR, main.wiringRoutingMode)
        assertEquals(PowerWattFormula.FULL_WHITE, main.powerWattFormula)
        assertEquals(PowerStandard.EU16_1P, main.screenPowerStandard)
        // Legacy number 7 becomes BR_ROW_MAJOR, "At Brightness" becomes ADJUSTED and "USA 120V"
        // becomes USA1P.
        assertEquals(WiringRoutingMode.BR_ROW_MAJOR, side.wiringRoutingMode)
        assertEquals(PowerWattFormula.ADJUSTED, side.powerWattFormula)
        assertEquals(PowerStandard.USA1P, side.screenPowerStandard)
        // Every wall decoded from this layout gets legacyLayout set.
        assertTrue(data.walls.all { it.legacyLayout })
        // Manual addition categories are matched by enum name, in file order.
        assertEquals(
            listOf(GearItem.GearCategory.RIGGING_HANGING, GearItem.GearCategory.CONTROL),
            data.manualAdditions!!.map { it.category },
        )
    }

    @Test
    fun `bytes that are not a project decode to null`() {
        // Arbitrary bytes and a JSON document cut off mid-array both give null; the test expects
        // no exception from either.
        assertNull(decodeProject(byteArrayOf(0xC3.toByte(), 0x28, 0x7B, 0x00)))
        assertNull(decodeProject("{\"projectName\":\"Cut off\",\"walls\":[".encodeToByteArray()))
    }
}
