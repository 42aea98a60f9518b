/*
 * Drives ProjectStore through its public calls and reads the results back from its state values
 * and totals. The calls cover starting and loading projects, editing, duplicating, grouping,
 * reordering and pooling walls, undo, power and weight totals, gear lists and saving. Most tests
 * start from newStore() and put walls in with updateWalls, then look walls up by id with the wall
 * helper. The custom colours persist in user preferences. So the two preference keys are cleared
 * before each test and restored after it, and no test depends on another or on the machine's
 * earlier state.
 */
package com.lorlanix.models

import com.lorlanix.inventory.InventoryCsvParser
import com.lorlanix.persistence.ProjectData
import com.lorlanix.persistence.snapshotProjectData
import java.util.UUID
import java.util.prefs.Preferences
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * The store keeps expertMode and the custom colors in the user preferences node
 * "com/lorlanix/app". The build points java.util.prefs.userRoot at target/prefs; each test also
 * starts without those keys and puts back what was there before.
 */
class ProjectStoreTest {
    private val prefs = Preferences.userRoot().node("com/lorlanix/app")
    /**
     * Holds each key's value from before the test, or null if the key was absent. restorePrefs
     * reads null as "remove".
     */
    private val savedPrefs = mutableMapOf<String, String?>()

    @BeforeEach
    fun clearPrefs() {
        for (key in listOf("customColors", "expertMode")) {
            // The value is read before the key is removed, or the saved value would always be
            // null.
            savedPrefs[key] = prefs.get(key, null)
            prefs.remove(key)
        }
    }

    @AfterEach
    fun restorePrefs() {
        // A null value means the key did not exist before the test, so it is removed instead of
        // written.
        savedPrefs.forEach { (key, value) -> if (value == null) prefs.remove(key) else prefs.put(key, value) }
    }

    /**
     * newProject puts the store into the clean state the first test checks: one empty wall and no
     * undo history.
     */
    private fun newStore() = ProjectStore().apply { newProject() }

    // GRAPHITE 4 × 3 with a half top row: 8 full tiles (320 W) + 4 half tiles (160 W) = 3200 W, 768 px wide.
    private fun mainWall() = ScreenWall(name = "Main", widthPanels = 4, heightRows = 3, firstRowHalf = true)
    // BLACK_ONYX 2 × 2: 4 tiles × 170 W = 680 W, 288 px wide.
    private fun sideWall() = ScreenWall(name = "Side", widthPanels = 2, heightRows = 2, product = ProductType.BLACK_ONYX)

    /**
     * first() throws when no wall has the id, which fails the test at the lookup.
     */
    private fun ProjectStore.wall(id: UUID) = walls.value.first { it.id == id }

    @Test
    fun `newProject starts clean with one empty wall and the built-in templates`() {
        val store = ProjectStore()
        store.loadProject(ProjectData(projectName = "Old", walls = listOf(mainWall(), sideWall()), summaryBreakouts = listOf("Stage")))
        // Renaming after the load changes state that newProject must throw away.
        store.setProjectName("Renamed")
        // newProject resets the name, walls, templates and breakouts, and clears the dirty flag
        // and undo history.
        store.newProject()
        assertEquals("New LED Project", store.projectName.value)
        assertEquals(1, store.walls.value.size)
        assertTrue(store.walls.value[0].isEmpty)
        assertEquals(builtInGearTemplates, store.gearTemplates.value)
        assertEquals(emptyList<String>(), store.summaryBreakouts.value)
        assertFalse(store.isDirty)
        assertFalse(store.canUndo.value)
    }

    @Test
    fun `addWall appends a wall coloured by its position`() {
        val store = newStore()
        // The added wall takes colorIndex 1, its index in the wall list.
        store.addWall()
        assertEquals(2, store.walls.value.size)
        assertEquals(1, store.walls.value[1].colorIndex)
        assertTrue(store.isDirty)
    }

    @Test
    fun `updateWall replaces the wall with the same id and routes its signal`() {
        val store = newStore()
        val updated = store.walls.value[0].copy(name = "Main", widthPanels = 4, heightRows = 3)
        // After updateWall the stored wall carries signal wiring, so routing ran. The edit can
        // also be undone.
        store.updateWall(updated)
        val wall = store.walls.value.single()
        assertEquals("Main", wall.name)
        assertEquals(4, wall.widthPanels)
        assertNotNull(wall.signalWiring)
        assertTrue(store.canUndo.value)
    }

    @Test
    fun `a layout change re-routes a resized group member's signal and the power`() {
        val store = newStore()
        val a = mainWall(); val b = sideWall()
        store.updateWalls(listOf(a, b))
        store.combineWalls(a.id, b.id)
        // Counts the distinct panels of wall b found anywhere in the given chains. toSet keeps a
        // panel listed twice from counting twice.
        fun wired(wiring: List<List<PanelCoord>>?) = wiring.orEmpty().flatten().toSet().count { it.wallID == b.id }
        // Widening b to 3 × 2 panels must re-route the group, whose wiring is read from wall a.
        // The new wiring takes in all 6 of b's panels.
        store.transformWall(b.id.toString()) { it.copy(widthPanels = 3) }
        assertEquals(6, wired(store.wall(a.id).signalWiring?.assignments?.map { it.panelChain }))
        // Undo brings back 2 × 2 through updateWalls, and power follows it.
        store.refreshPowerWiring(force = true)
        store.undo()
        assertEquals(4, wired(store.wall(a.id).powerWiring?.distros?.flatMap { d -> d.socapexOutputs.flatMap { it.circuits } }
            ?.map { it.panelChain }))
    }

    @Test
    fun `removeWall takes the wall out and dissolves a group left with one wall`() {
        val store = newStore()
        val a = mainWall(); val b = sideWall()
        store.updateWalls(listOf(a, b))
        store.combineWalls(a.id, b.id)
        // Removing a leaves b as the only member, so b's group id is cleared as well.
        store.removeWall(a.id)
        assertEquals(listOf(b.id), store.walls.value.map { it.id })
        assertNull(store.wall(b.id).processorGroupID)
    }

    @Test
    fun `duplicateWall adds an ungrouped copy right of the rightmost screen`() {
        val store = newStore()
        val a = mainWall().copy(processorGroupID = UUID.randomUUID())
        val b = sideWall().copy(groupPanelCol = 1000)
        // The third, empty wall sits at index 2, so the copy is appended as the fourth wall with
        // colorIndex 3.
        store.updateWalls(listOf(a, b, ScreenWall()))
        // The copy is placed after the rightmost screen. Main ends at 768 px and Side ends further
        // right.
        store.duplicateWall(store.wall(a.id))
        val copy = store.walls.value.last()
        assertEquals(4, store.walls.value.size)
        assertNotEquals(a.id, copy.id)
        // The copy is named after its source with " Copy" added, and it leaves the group.
        assertEquals("Main Copy", copy.name)
        assertNull(copy.processorGroupID)
        assertEquals(3, copy.colorIndex)
        // Side ends at 1000 + 288 px.
        assertEquals(1288, copy.groupPanelCol)
        // A default-constructed wall copies as "Wall Copy".
        store.duplicateWall(ScreenWall())
        assertEquals("Wall Copy", store.walls.value.last().name)
    }

    @Test
    fun `duplicateGroup copies every member into one new group with one colour`() {
        val store = newStore()
        val gid = UUID.randomUUID()
        val a = mainWall().copy(processorGroupID = gid)
        val b = sideWall().copy(processorGroupID = gid, groupPanelCol = 768)
        store.updateWalls(listOf(a, b))
        // The copies are appended after both originals, which is why drop(2) finds them.
        store.duplicateGroup(gid)
        val copies = store.walls.value.drop(2)
        assertEquals(listOf("Main Copy", "Side Copy"), copies.map { it.name })
        val newGid = copies[0].processorGroupID
        assertNotNull(newGid)
        assertNotEquals(gid, newGid)
        assertEquals(newGid, copies[1].processorGroupID)
        // Both copies take colour 2, the list position of the first copy.
        assertEquals(listOf(2, 2), copies.map { it.colorIndex })
        // Side ends at 768 + 288 px.
        assertEquals(listOf(1056, 1056), copies.map { it.groupPanelCol })
    }

    @Test
    fun `reorderWalls moves whole groups and gathers a group's members`() {
        val store = newStore()
        val gid = UUID.randomUUID()
        val w1 = ScreenWall(name = "1", processorGroupID = gid)
        val w2 = ScreenWall(name = "2")
        val w3 = ScreenWall(name = "3", processorGroupID = gid)
        val w4 = ScreenWall(name = "4")
        store.updateWalls(listOf(w1, w2, w3, w4))
        // Groups [G(1,3), 2, 4]: moving 4 onto 1 puts it in front of the group.
        store.reorderWalls(w4.id.toString(), w1.id.toString())
        assertEquals(listOf("4", "1", "3", "2"), store.walls.value.map { it.name })
        // Two walls of the same group: nothing moves.
        store.reorderWalls(w3.id.toString(), w1.id.toString())
        assertEquals(listOf("4", "1", "3", "2"), store.walls.value.map { it.name })
    }

    @Test
    fun `combineWalls groups two walls with the first one's colour and redundancy, uncombine dissolves a group of one`() {
        val store = newStore()
        val a = mainWall().copy(colorIndex = 0, redundancy = false)
        val b = sideWall().copy(colorIndex = 1, redundancy = true)
        val c = sideWall().copy(name = "Third", colorIndex = 2)
        store.updateWalls(listOf(a, b, c))
        // Grouping takes a's colour 0 and redundancy false over b's colour 1 and redundancy true,
        // and lays b out after a.
        store.combineWalls(a.id, b.id)
        val gid = store.wall(a.id).processorGroupID
        assertNotNull(gid)
        assertEquals(gid, store.wall(b.id).processorGroupID)
        assertEquals(0, store.wall(b.id).colorIndex)
        assertFalse(store.wall(b.id).redundancy)
        // Laid out side by side: Main is 768 px wide.
        assertEquals(listOf(0, 768), listOf(store.wall(a.id).groupPanelCol, store.wall(b.id).groupPanelCol))

        // c joins the group a already belongs to rather than starting a new one.
        store.combineWalls(c.id, a.id)
        assertEquals(gid, store.wall(c.id).processorGroupID)
        // Taking c out leaves two members, so a and b keep the group.
        store.uncombineWall(c.id)
        assertNull(store.wall(c.id).processorGroupID)
        assertEquals(gid, store.wall(b.id).processorGroupID)
        // Taking b out leaves a alone, and a's group is dissolved as well.
        store.uncombineWall(b.id)
        assertNull(store.wall(a.id).processorGroupID)
        assertNull(store.wall(b.id).processorGroupID)
    }

    @Test
    fun `processor pools share processors and a pool left with one group is undone`() {
        val store = newStore()
        val a = mainWall(); val b = sideWall()
        store.updateWalls(listOf(a, b))
        // Ungrouped, each wall needs its own processor.
        assertEquals(2, store.totalProcessors)
        store.addToProcessorPool(a.id, b.id)
        val pool = store.wall(a.id).processorPoolID
        assertNotNull(pool)
        assertEquals(pool, store.wall(b.id).processorPoolID)
        assertEquals(1, store.processorPools.size)
        // Both screens fit one SX40 together.
        assertEquals(1, store.totalProcessors)
        // Removing a leaves b as the pool's only group, so b's pool id is cleared too.
        store.removeFromProcessorPool(a.id)
        assertNull(store.wall(a.id).processorPoolID)
        assertNull(store.wall(b.id).processorPoolID)
        assertEquals(2, store.totalProcessors)
    }

    @Test
    fun `undo steps back through at most 50 layouts`() {
        val store = newStore()
        // Each of the 51 edits puts the previous layout on the undo history.
        for (k in 1..51) store.updateWall(store.walls.value[0].copy(name = "v$k"))
        store.undo()
        assertEquals("v50", store.walls.value[0].name)
        // 1 + 49 = 50 undos use up the whole history.
        repeat(49) { store.undo() }
        // The 51st edit pushed out the first layout, so the oldest left is "v1".
        assertEquals("v1", store.walls.value[0].name)
        assertFalse(store.canUndo.value)
        // An undo with nothing left is ignored.
        store.undo()
        assertEquals("v1", store.walls.value[0].name)
        // Opening another project leaves nothing to undo into.
        store.updateWall(store.walls.value[0].copy(name = "edited"))
        // newProject clears the history, even after a fresh edit.
        store.newProject()
        assertFalse(store.canUndo.value)
    }

    @Test
    fun `totals count panels, processors and amps of the non-empty walls`() {
        val store = newStore()
        // The empty ScreenWall() adds nothing: 12 + 4 panels, one processor per wall, 3200 + 680
        // W.
        store.updateWalls(listOf(mainWall(), sideWall(), ScreenWall()))
        assertEquals(16, store.totalPanels)
        assertEquals(2, store.totalProcessors)
        assertEquals(3880.0, store.totalPowerWatts)
        // Three-phase USA: 3880 W / (√3 × 208 V) = 10.7696 A, ceiled to 10.77.
        assertEquals(10.77, store.totalPowerAmps)
        // Single-phase USA: 3880 W / 120 V = 32.333 A, ceiled to 32.34.
        store.setPowerStandard(PowerStandard.USA1P)
        assertEquals(32.34, store.totalPowerAmps)
    }

    @Test
    fun `total weight adds the walls' weight, in pounds or kilograms`() {
        val store = newStore()
        // Switching to BROMPTON_S8 without redundancy is what leaves a single signal cable in the
        // weight.
        val wall = sideWall().copy(processorType = ProcessorType.BROMPTON_S8, redundancy = false)
        store.updateWalls(listOf(wall, ScreenWall()))
        // 4 tiles × 17.6 lbs + one signal cable (1 kg = 2.2046 lbs) = 72.6046, ceiled to 72.61.
        assertEquals(72.61, store.totalWeightLbs, 1e-9)
        // The formatted weight drops the fraction, so 72.61 shows as 72.
        assertEquals("72lbs", store.getTotalWeightFormatted())
        store.setUseMetric(true)
        // 72.61 × 0.453592 = 32.935 kg, shown whole.
        assertEquals("32kg", store.getTotalWeightFormatted())
    }

    @Test
    fun `gear list applies overrides by name and lists manual additions`() {
        val store = newStore()
        // The fourth and fifth arguments give each template's quantity and spare. Clearing the
        // overrides brings back Safety Cable's 4 and 1 and Socapex Cable's 2 and 0.
        store.setGearTemplates(listOf(
            GearTemplate("Safety Cable", GearItem.GearCategory.RIGGING_HANGING, QuantityMode.FIXED, 4.0, 1, "", true),
            GearTemplate("Socapex Cable", GearItem.GearCategory.POWER, QuantityMode.PER_SCREEN, 2.0, 0, "", true),
        ))
        // PER_SCREEN quantity 2.0 with one non-empty wall gives Socapex Cable 2.
        store.updateWall(store.walls.value[0].copy(widthPanels = 4, heightRows = 3))
        store.setGearOverride("Safety Cable", calculated = 6)
        // The second call sets spare without undoing the calculated 6 set by the first, so the two
        // overrides merge.
        store.setGearOverride("Safety Cable", spare = 3)
        val jumper = ManualAddition(clientID = "GENERIC", itemName = "Ethercon Jumper", qty = 9)
        store.addManualAdditions(listOf(jumper))

        // Template items come in template order, and manual additions follow them.
        val list = store.getGearList()
        assertEquals(
            listOf(Triple("Safety Cable", 6, 3), Triple("Socapex Cable", 2, 0), Triple("Ethercon Jumper", 9, 0)),
            list.map { Triple(it.name, it.calculated, it.spare) },
        )
        assertEquals("Added from GENERIC inventory", list[2].notes)
        // The list item keeps the addition's id, which removeManualAddition then takes.
        assertEquals(jumper.id, list[2].id)

        store.removeManualAddition(jumper.id)
        assertEquals(2, store.getGearList().size)
        // Clearing drops both the manual addition and the overrides.
        store.clearManualAdditionsAndOverrides()
        assertEquals(listOf(4 to 1, 2 to 0), store.getGearList().map { it.calculated to it.spare })
    }

    @Test
    fun `migrateManualAdditionCategories files additions under their inventory category`() {
        val store = newStore()
        val inventory = ClientInventory(InventoryCsvParser.parseCSV(
            "Canonical Name,In Stock,Category,Notes,Cases\n" +
                "Safety Cable,10,Rigging-Hanging,,\n" +
                "Socapex Cable,4,Signal,,\n" +
                "Gaffer Tape,3,Consumables,,\n"
        ))
        store.addManualAdditions(listOf(
            ManualAddition(clientID = "GENERIC", itemName = "Safety Cable", qty = 2),
            ManualAddition(clientID = "GENERIC", itemName = "Socapex Cable", qty = 1, category = GearItem.GearCategory.POWER),
            ManualAddition(clientID = "GENERIC", itemName = "Gaffer Tape", qty = 1),
            ManualAddition(clientID = "GENERIC", itemName = "Mystery Box", qty = 1),
        ))
        // Safety Cable takes its inventory category. Socapex Cable keeps the POWER it was given,
        // not the inventory's Signal. Gaffer Tape, listed as Consumables, and Mystery Box, not
        // listed at all, both end under ADDITIONS.
        store.migrateManualAdditionCategories(inventory)
        assertEquals(
            listOf(GearItem.GearCategory.RIGGING_HANGING, GearItem.GearCategory.POWER,
                GearItem.GearCategory.ADDITIONS, GearItem.GearCategory.ADDITIONS),
            store.manualAdditions.value.map { it.category },
        )
    }

    @Test
    fun `a loaded project saves back with the same state`() {
        val wall = mainWall()
        val data = ProjectData(
            projectName = "Arena",
            walls = listOf(wall),
            summaryPDFVersion = 2,
            gearOverrides = mapOf("Socapex Cable" to GearOverride(calculated = 6)),
            perScreenOverrides = mapOf("unit-1" to mapOf("Safety Cable" to GearOverride(spare = 2))),
            overlayShowGuides = false,
            producerShowGapSpacing = false,
            summaryExportForBreakout = "Stage",
            summaryGearListByScreen = true,
            summaryBreakouts = listOf("Stage", "Lobby"),
            summaryBreakoutAssignments = listOf(SummaryBreakoutAssignment("unit-1", "Stage")),
            processorConfigs = listOf(ProcessorConfig("g1", 0, displayNumber = 3.0)),
            liveMonitorIps = listOf("192.0.2.10"),
            liveMonitorStacks = listOf(listOf("192.0.2.10")),
            liveMonitorLog = listOf("connected"),
            schemaVersion = 1,
        )
        val store = ProjectStore()
        // Loading a project counts as an unchanged state, so the store is not dirty.
        store.loadProject(data)
        assertFalse(store.isDirty)
        val saved = store.snapshotProjectData()
        assertEquals(data, saved)
        // The second check lists the fields one by one and expects schemaVersion 1 in the saved
        // data.
        assertEquals(
            listOf(data.summaryPDFVersion, data.gearOverrides, data.perScreenOverrides, data.overlayShowGuides,
                data.producerShowGapSpacing, data.summaryExportForBreakout, data.summaryGearListByScreen,
                data.summaryBreakouts, data.summaryBreakoutAssignments, data.processorConfigs,
                data.liveMonitorIps, data.liveMonitorStacks, data.liveMonitorLog, 1),
            listOf(saved.summaryPDFVersion, saved.gearOverrides, saved.perScreenOverrides, saved.overlayShowGuides,
                saved.producerShowGapSpacing, saved.summaryExportForBreakout, saved.summaryGearListByScreen,
                saved.summaryBreakouts, saved.summaryBreakoutAssignments, saved.processorConfigs,
                saved.liveMonitorIps, saved.liveMonitorStacks, saved.liveMonitorLog, saved.schemaVersion),
        )
    }

    @Test
    fun `a legacy project puts its brightness on untouched walls and its logo bytes in the logo list`() {
        val keep = sideWall().copy(brightnessPercent = 70.0)
        val store = ProjectStore()
        // The data has a project-wide brightness and raw logo bytes but no gear templates.
        store.loadProject(ProjectData(
            projectName = "Old", walls = listOf(mainWall(), keep),
            brightnessPercent = 60.0, logoImageData = byteArrayOf(1, 2, 3),
        ))
        // Main, left at its default, takes the project's 60. Side keeps its own 70.
        assertEquals(listOf(60.0, 70.0), store.walls.value.map { it.brightnessPercent })
        // The logo bytes become a single logo named "Logo", and that logo is selected.
        val logo = store.logos.value.single()
        assertEquals("Logo", logo.name)
        assertEquals(logo.id, store.selectedLogoID.value)
        // Having no templates in the data loads the built-in ones.
        assertEquals(builtInGearTemplates, store.gearTemplates.value)
    }

    @Test
    fun `custom colours keep 8 distinct values and come back in a new store`() {
        val store = ProjectStore()
        // Nine distinct values come in, the duplicate -65536 is ignored, and only the first 8 are
        // kept, so 7 is dropped.
        for (argb in listOf(-65536, -16711936, -65536) + (1..7).toList()) store.addCustomColor(argb)
        val expected = listOf(-65536, -16711936, 1, 2, 3, 4, 5, 6)
        assertEquals(expected, store.customColors.value)
        // A new store reads the same list from preferences.
        assertEquals(expected, ProjectStore().customColors.value)
        store.removeCustomColor(-16711936)
        // The removal is also persisted. Afterwards 7 values remain, and the dropped 7 does not
        // come back.
        assertEquals(listOf(-65536, 1, 2, 3, 4, 5, 6), ProjectStore().customColors.value)
    }
}
