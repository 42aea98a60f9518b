/*
 * Checks how one wall becomes canvas tiles by calling the private tile builder through reflection,
 * passing the same wall list for both of its list parameters. The first case cuts a wall at a
 * panel column and moves the second part by an x and y offset. The second case spreads the rows
 * over column bands placed side by side with spacing. Each case asserts the tile positions, sizes,
 * labels and half-row flags in order.
 */
package com.lorlanix.ui.screen

import com.lorlanix.models.ProductType
import com.lorlanix.models.ScreenWall
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CanvasTilesTest {
    // buildCanvasTiles is private to GroupLayoutCanvas.kt, so it is reached through its file class.
    @Suppress("UNCHECKED_CAST")
    private fun tiles(walls: List<ScreenWall>): List<CanvasTile> =
        Class.forName("com.lorlanix.ui.screen.GroupLayoutCanvasKt")
            .getDeclaredMethod("buildCanvasTiles", List::class.java, List::class.java)
            .apply { isAccessible = true }
            .invoke(null, walls, walls) as List<CanvasTile>

    @Test
    fun `a wall split at a column becomes two tiles, the second shifted by its offset`() {
        // 5 panels of 128 px split after 3: part 2 starts at 3 × 128 + 10 = 394, and 20 px lower.
        val wall = ScreenWall(
            name = "Main", widthPanels = 5, heightRows = 2, product = ProductType.ROE_DIAMOND39,
            canvasSplitCol = 3, canvasSplitOffsetX = 10, canvasSplitOffsetY = 20, firstRowHalf = true,
        )
        val t = tiles(listOf(wall))
        assertEquals(listOf("${wall.id}-p1", "${wall.id}-p2"), t.map { it.key })
        assertEquals(listOf(0, 394), t.map { it.canvasX })
        assertEquals(listOf(0, 20), t.map { it.canvasY })
        // 3 + 2 panels add back up to the wall's 5, while every part keeps all of the wall's rows.
        assertEquals(listOf(3, 2), t.map { it.displayPanels })
        assertEquals(listOf(2, 2), t.map { it.displayRows })
        assertEquals(listOf("Main", "Main Pt.2"), t.map { it.label })
        // Only the second part is a continuation, and both parts keep firstRowHalf, unlike the
        // column bands below.
        assertEquals(listOf(false, true), t.map { it.isContinuationTile })
        assertEquals(listOf(true, true), t.map { it.firstRowHalf })
    }

    @Test
    fun `column bands share the rows out, the last taking the rest and only the ends keeping half rows`() {
        // 7 rows in 3 bands: 7 / 3 = 2 rows each, the last 3. Each band is 4 × 128 = 512 px wide,
        // so with 16 px spacing they start at 0, 528 and 1056.
        val wall = ScreenWall(
            name = "Main", widthPanels = 4, heightRows = 7, product = ProductType.ROE_DIAMOND39,
            canvasSplitCols = 3, canvasColSpacingX = 16, firstRowHalf = true, lastRowHalf = true,
        )
        val t = tiles(listOf(wall))
        assertEquals(listOf(0, 528, 1056), t.map { it.canvasX })
        // 2 + 2 + 3 = 7, so the bands cover every row of the wall.
        assertEquals(listOf(2, 2, 3), t.map { it.displayRows })
        assertEquals(listOf(true, false, false), t.map { it.firstRowHalf })
        assertEquals(listOf(false, false, true), t.map { it.lastRowHalf })
        // Each band after the first takes C and its 1-based number.
        assertEquals(listOf("Main", "Main C2", "Main C3"), t.map { it.label })
    }
}
