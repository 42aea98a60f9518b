package com.lorlanix.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.GearTemplate
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductType
import com.lorlanix.models.QuantityMode
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.builtInGearTemplates
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GearCalculatorTest {
    // Two CB3 walls (160×320 px, 540 W per panel) on MCTRL4K processors, each its own group. At
    // 60 Hz / 10 bit a port carries 252,000,000 / 600 = 420,000 px, and redundancy doubles ports:
    // the hung 5×3 wall fits 2 columns (160 × 960 px each) per port, so 3 ports → 6; the floor 4×2
    // wall fits 4 columns (160 × 640) per port, so 1 port → 2. Each group needs one processor.
    private val hung = ScreenWall(widthPanels = 5, heightRows = 3, product = ProductType.CARBON3,
        processorType = ProcessorType.NOVA_MCTRL4K, rigging = RiggingMethod.HANGING)
    private val floor = ScreenWall(widthPanels = 4, heightRows = 2, product = ProductType.CARBON3,
        processorType = ProcessorType.NOVA_MCTRL4K, rigging = RiggingMethod.FLOOR)
    private val walls = listOf(hung, floor)
    private val groups = listOf(ProcessorGroup(null, listOf(hung)), ProcessorGroup(null, listOf(floor)))

    private fun rows(items: List<GearItem>) = items.map { Triple(it.name, it.calculated, it.spare) }

    @Test
    fun `calculate counts tiles, hangers, floor truss, cables and processors from a hung and a floor wall`() {
        val items = GearCalculator(walls, groups).calculate()
        assertEquals(listOf(
            // 15 + 8 tiles; spare max(4, ceil(23 × 5 %)).
            Triple("ROE CB3 3.75mm LED Tile", 23, 4),
            // Hung 5 columns: two 2-wide hangers and one single.
            Triple("ROE CB 1.2m Hanger", 2, 2),
            Triple("ROE CB .6m Hanger", 1, 1),
            // Floor 4 columns: 2 base bars, 2 + 1 base truss (even width), 3 × 2 rows of rear truss,
            // 2 bars × 2 bags × 2 rows.
            Triple("ROE CB Base Bar (1W)", 2, 0),
            Triple("ROE Back (GP/BO) Base Truss", 3, 0),
            Triple("ROE 1M Rear Truss", 6, 0),
            Triple("ROE Rear Bridge", 6, 0),
            Triple("ROE Rear Bridge Adapter (CB)", 6, 0),
            Triple("50lb Black LED bag", 8, 0),
            // (W−1)×H = 4×3 + 3×2; W+2H−1 = 10 + 7.
            Triple("ROE CB 4-way FLAT Connector", 18, 2),
            Triple("ROE CB 2-way FLAT Connector", 17, 2),
            Triple("Novastar MCTRL4K Processor", 2, 0),
            Triple("6' HDMI Cable", 2, 2),
            Triple("Ethercon Barrel", 9, 0),
            Triple("Ethernet Cat5e Cable", 8, 5),
            Triple("TRUE1 2fer (LED)", 4, 0),
            // 12,420 W / (√3 × 208 V) ≈ 34.5 A: one distro.
            Triple("Distro 48ch 400A LED", 1, 0),
            // No power wiring: ceil(5/6) + ceil(4/6) breakouts.
            Triple("15' Socapex Breakout to NAC3FX-W TRUE1 (Female)", 2, 1),
            Triple("50' Socapex 19 pin, 6-circuit, MultiCable, 208V/20A", 2, 2),
            Triple("100' Socapex 19 pin, 6-circuit, MultiCable, 208V/20A", 2, 2),
            Triple("DeWALT 3 x 360 Line Laser", 1, 0),
            Triple("24\" Level", 1, 0),
            Triple("Dead-Blow Mallet ( LED Only )", 1, 0),
            Triple("Square Wood Pad", 3, 0),
        ), rows(items))
        assertEquals(items.indices.toList(), items.map { it.insertionOrder })
    }

    @Test
    fun `evaluateTemplates counts the built-in templates per panel, column, kilowatt and Socapex split`() {
        val templates = builtInGearTemplates + listOf(
            GearTemplate("Panel Clip", GearItem.GearCategory.RIGGING_HARDWARE, QuantityMode.PER_PANEL, 0.5, 0, "", true),
            GearTemplate("Power Feeder", GearItem.GearCategory.POWER, QuantityMode.PER_KILOWATT, 1.0, 1, "", true),
        )
        val items = GearCalculator(walls, groups).evaluateTemplates(templates, totalAmps = 1000.0,
            totalSocapexCables = 5)
        assertEquals(listOf(
            // 5 columns per motor at most 4 → 2, which is also the minimum per hung wall.
            Triple("Chain Motor (1T)", 2, 0),
            Triple("Hanging Hardware Kit", 5, 0),
            Triple("Safety Cable", 5, 0),
            Triple("Ground Support Base Plate", 4, 0),
            Triple("Ground Support Upright", 8, 0),
            // The hung wall is 5 × 600 mm = 3 m: one 3 m section.
            Triple("Truss Section (3m)", 1, 0),
            Triple("Novastar MCTRL4K Processor", 2, 0),
            Triple("Ethernet Cat5e Cable", 8, 5),
            Triple("6' HDMI Cable", 4, 0),
            Triple("Opticon Duo Fiber / Cat6a Cable", 4, 0),
            // 1000 A: three 400 A distros carry 960 A, the 40 A left takes one 100 A distro.
            Triple("Socapex Distro (400A)", 3, 0),
            Triple("Socapex Distro (100A)", 1, 0),
            Triple("Socapex Cable", 5, 0),
            Triple("15' Socapex Breakout to NAC3FX-W TRUE1 (Female)", 5, 0),
            // No power wiring: (5 − 1) + (4 − 1) column jumps.
            Triple("PowerCON TRUE1 Cable (6m)", 7, 2),
            Triple("DeWALT 3 x 360 Line Laser", 1, 0),
            Triple("24\" Level", 1, 0),
            Triple("Dead-Blow Mallet ( LED Only )", 1, 0),
            Triple("ROE CB3 3.75mm LED Tile", 23, 0),
            // ceil(23 × 0.5) and ceil(12.42 kW).
            Triple("Panel Clip", 12, 0),
            Triple("Power Feeder", 13, 1),
        ), rows(items))
    }
}
