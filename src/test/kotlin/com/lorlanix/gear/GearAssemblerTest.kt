package com.lorlanix.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.GearOverride
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductType
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GearAssemblerTest {
    // The walls of GearCalculatorTest: CB3 5×3 hung and 4×2 on the floor, MCTRL4K, one unit each.
    private val hung = ScreenWall(widthPanels = 5, heightRows = 3, product = ProductType.CARBON3,
        processorType = ProcessorType.NOVA_MCTRL4K, rigging = RiggingMethod.HANGING)
    private val floor = ScreenWall(widthPanels = 4, heightRows = 2, product = ProductType.CARBON3,
        processorType = ProcessorType.NOVA_MCTRL4K, rigging = RiggingMethod.FLOOR)
    private val walls = listOf(hung, floor)
    private val tile = "ROE CB3 3.75mm LED Tile"
    private val cat5e = "Ethernet Cat5e Cable"

    private fun List<GearItem>.row(name: String) = single { it.name == name }.let { it.calculated to it.spare }

    @Test
    fun `per-unit gear leaves out accessories and applies each unit's overrides`() {
        val units = GearAssembler.perUnitCalculatedGear(walls, null,
            mapOf(hung.id.toString() to mapOf(tile to GearOverride(calculated = 20))))
        assertEquals(listOf(hung.id.toString(), floor.id.toString()), units.map { it.key })
        val (hungItems, floorItems) = units.map { it.items }
        // Hung: 15 tiles (spare max(4, 1)) overridden to 20; 6 ports on its own processor.
        assertEquals(20 to 4, hungItems.row(tile))
        assertEquals(6 to 5, hungItems.row(cat5e))
        assertEquals(1 to 0, hungItems.row("Novastar MCTRL4K Processor"))
        // Floor: 8 tiles, no override; its level, mallet, laser and wood pads are accessories.
        assertEquals(8 to 4, floorItems.row(tile))
        assertEquals(3 to 0, floorItems.row("ROE Back (GP/BO) Base Truss"))
        assertTrue((hungItems + floorItems).none { it.category == GearItem.GearCategory.ACCESSORIES })
    }

    @Test
    fun `project gear applies project overrides, then adds each unit's override deltas`() {
        val groups = listOf(ProcessorGroup(null, listOf(hung)), ProcessorGroup(null, listOf(floor)))
        val items = GearAssembler.projectCalculatedGear(walls, groups, null,
            projectOverrides = mapOf(cat5e to GearOverride(spare = 10)),
            perScreenOverrides = mapOf(
                hung.id.toString() to mapOf(tile to GearOverride(calculated = 20), cat5e to GearOverride(calculated = 7)),
                floor.id.toString() to mapOf("Gaffer Tape" to GearOverride(calculated = 3)),
            ),
            manualAdditions = emptyList())
        // Hung tiles 15 → 20 adds 5 to the project's 23; hung ports 6 → 7 adds 1 to the project's 8.
        assertEquals(28 to 4, items.row(tile))
        assertEquals(9 to 10, items.row(cat5e))
        // Untouched rows keep the project values; gear the project list lacks is not added.
        assertEquals(3 to 0, items.row("Square Wood Pad"))
        assertEquals(24, items.size)
        assertTrue(items.none { it.name == "Gaffer Tape" })
    }
}
