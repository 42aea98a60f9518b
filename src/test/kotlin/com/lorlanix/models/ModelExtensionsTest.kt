/*
 * Covers model helpers: rounding and display formatting of numbers, grouping walls into screen
 * units, canvas sizes of remapped and split processor groups, and how many processors a group or
 * pool needs.
 */
package com.lorlanix.models

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ModelExtensionsTest {
    @Test
    fun `amps and weights are ceiled, sizes rounded for display`() {
        // ceiledTo rounds up at the given decimal place: 27.751 becomes 27.76, not 27.75.
        assertEquals(27.76, 27.751.ceiledTo(2))
        assertEquals(27.8, 27.76.ceiledTo(1))
        // No binary noise: 1.1 × 100 is 110.00000000000001 as a double, yet 1.1 stays 1.1.
        assertEquals(1.1, 1.1.ceiledTo(2))
        // 500 mm and 1000 mm are 19.685 and 39.37 inches, shown with one decimal each.
        assertEquals("19.7\" × 39.4\"", CustomProduct(panelWidthMM = 500.0, panelHeightMM = 1000.0).sizeString(false))
        // toFixed pads with zeros to the given number of decimals.
        assertEquals("20.90", 20.9.toFixed(2))
    }

    @Test
    fun `locked groups are one screen unit, other walls their own`() {
        val unified = UUID.randomUUID()
        val mirror = UUID.randomUUID()
        val independent = UUID.randomUUID()
        val alone = ScreenWall(widthPanels = 2, heightRows = 1)
        val u1 = ScreenWall(widthPanels = 2, heightRows = 1, processorGroupID = unified, groupUnifiedMode = true)
        // This wall has the mirror group's id, yet it doesn't appear in that unit's walls in the
        // check below.
        val empty = ScreenWall(processorGroupID = mirror)
        val m1 = ScreenWall(widthPanels = 2, heightRows = 1, processorGroupID = mirror, groupMirrorMode = true)
        val i1 = ScreenWall(widthPanels = 2, heightRows = 1, processorGroupID = independent)
        val u2 = ScreenWall(widthPanels = 3, heightRows = 1, processorGroupID = unified, groupUnifiedMode = true)
        val i2 = ScreenWall(widthPanels = 2, heightRows = 1, processorGroupID = independent)
        val m2 = ScreenWall(widthPanels = 2, heightRows = 1, processorGroupID = mirror, groupMirrorMode = true)
        val walls = listOf(alone, u1, empty, m1, i1, u2, i2, m2)

        // Units follow the first wall of each unit: alone, then the unified group at u1, the
        // mirror group, then i1 and i2 separately. Each locked group is keyed by its group id, and
        // each other wall by its own id.
        val units = screenUnits(walls)
        assertEquals(listOf(alone.id, unified, mirror, i1.id, i2.id).map { it.toString() }, units.map { screenUnitKey(it) })
        assertEquals(listOf(listOf(alone), listOf(u1, u2), listOf(m1, m2), listOf(i1), listOf(i2)), units.map { unitWalls(it, walls) })
    }

    @Test
    fun `a remapped group canvas spans its split tiles`() {
        // 10 GP columns (192 px) in 3 stacked rows of 4, 4 and 2 columns, 20 px apart.
        val rows = ScreenWall(name = "Main", widthPanels = 10, heightRows = 2, canvasSplitRows = 3, canvasRowSpacingY = 20)
        val rowsGroup = ProcessorGroup(null, listOf(rows))
        assertEquals(4 * 192, rowsGroup.canvasPixelWidth)
        assertEquals(3 * rows.pixelHeight + 2 * 20, rowsGroup.canvasPixelHeight)
        // 10 columns in 3 rows give ceil(10 / 3) = 4 columns per row, so 4, 4 and 2. Each extra
        // row's tile is labelled with an " R<n>" suffix.
        assertEquals(listOf("Main", "Main R2", "Main R3"), canvasRemapTiles(listOf(rows), listOf(rows)).map { it.label })
        assertEquals(listOf(4, 4, 2).map { it * 192 }, canvasRemapTiles(listOf(rows), listOf(rows)).map { it.pixelWidth })

        // Split after column 3 of 6: the second part follows the first, 10 px further right.
        val split = ScreenWall(widthPanels = 6, heightRows = 1, canvasSplitCol = 3, canvasSplitOffsetX = 10)
        // The split adds its 10 px offset to the full 6 × 192 px width.
        assertEquals(6 * 192 + 10, ProcessorGroup(null, listOf(split)).canvasPixelWidth)

        // Bands of rows side by side: 5 rows in 2 bands are 2 and 3 rows, the last one with its half row.
        val bands = ScreenWall(widthPanels = 2, heightRows = 5, lastRowHalf = true, canvasSplitCols = 2)
        val tiles = canvasRemapTiles(listOf(bands), listOf(bands))
        // The second band starts at one wall width, since the bands sit side by side.
        assertEquals(listOf(0, bands.pixelWidth), tiles.map { it.canvasX })
        // The first band is 2 rows of 384 px. The second is 2 full rows plus a 192 px half row.
        // The canvas height is that of the taller band.
        assertEquals(listOf(2 * 384, 2 * 384 + 192), tiles.map { it.pixelHeight })
        assertEquals(2 * 384 + 192, listOf(bands).canvasRemapPixelHeight)
    }

    @Test
    fun `a group's processor zones start at its top-left wall`() {
        // BO3 4 × 4 walls are 576 px; 3624 px apart the group is 4200 px wide, two SX40 zones (4096).
        val gid = UUID.randomUUID()
        // The walls span 3624 + 576 = 4200 px, more than the 4096 px of one zone, so two
        // processors are needed.
        fun group(x: Int) = ProcessorGroup(gid, listOf(
            ScreenWall(widthPanels = 4, heightRows = 4, product = ProductType.BLACK_ONYX, processorGroupID = gid, groupPanelCol = x),
            ScreenWall(widthPanels = 4, heightRows = 4, product = ProductType.BLACK_ONYX, processorGroupID = gid, groupPanelCol = x + 3624)))
        assertEquals(2, group(0).processorsNeeded)
        // Moving both walls 10,000 px right keeps two processors, since zones are measured from
        // the leftmost wall and not from the canvas origin.
        assertEquals(2, group(10_000).processorsNeeded)
    }

    @Test
    fun `pooled groups share processors but never drop below the largest group`() {
        val pool = UUID.randomUUID()
        fun group(w: ScreenWall) = ProcessorGroup(null, listOf(w))
        val a = ScreenWall(widthPanels = 4, heightRows = 2, processorPoolID = pool)
        val b = ScreenWall(widthPanels = 4, heightRows = 2, processorPoolID = pool)
        // Each 4 × 2 wall alone needs one processor, two in all; pooled, one unit serves both.
        assertEquals(2, group(a).processorsNeeded + group(b).processorsNeeded)
        assertEquals(1, ProcessorPool(pool, listOf(group(a), group(b))).unitsNeeded)

        // 24 GP columns are 4608 px, wider than one SX40 raster (4096).
        val wide = ScreenWall(widthPanels = 24, heightRows = 1, processorPoolID = pool)
        // The 4608 px wall needs two units on its own, so the pool can't go below two.
        assertEquals(2, ProcessorPool(pool, listOf(group(wide), group(a))).unitsNeeded)
        // Redundancy on the wide wall doubles its need to four, and the pool follows it.
        assertEquals(4, ProcessorPool(pool, listOf(group(wide.copy(processorRedundancy = true)), group(a))).unitsNeeded)
    }
}
