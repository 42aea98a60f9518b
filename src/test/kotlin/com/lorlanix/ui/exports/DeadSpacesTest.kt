package com.lorlanix.ui.exports

import com.lorlanix.models.ProductType
import com.lorlanix.models.ScreenWall
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DeadSpacesTest {
    // ROE_DIAMOND39 panels are 500 mm and 128 px wide: 500 / 128 = 3.90625 mm per pixel.
    private fun wall(name: String, widthPanels: Int, col: Int, row: Int = 0) = ScreenWall(
        name = name, widthPanels = widthPanels, heightRows = 2, product = ProductType.ROE_DIAMOND39,
        groupPanelCol = col, groupPanelRow = row,
    )

    @Test
    fun `two walls side by side with a gap give one horizontal gap from the left wall`() {
        // The left wall ends at 4 × 128 = 512, the right one starts at 600: 88 px, 88 × 3.90625 = 343.75 mm.
        val left = wall("Left", 4, 0)
        val right = wall("Right", 2, 600)
        val gaps = groupDeadSpaces(listOf(right, left))
        assertEquals(listOf(DeadSpaceGap(left.id.toString(), right.id.toString(), "Left", "Right", 88, 3.90625, true)), gaps)
        assertEquals(343.75, gaps.single().physMM, 1e-9)
    }

    @Test
    fun `a touching neighbour hides the wall beyond it, and a wall below gives a vertical gap`() {
        // A (0..512) touches B (512..768); C starts at 800, 32 px after B. D is below A: rows end at
        // 2 × 128 = 256 and D starts at 300, 44 px lower.
        val a = wall("A", 4, 0)
        val b = wall("B", 2, 512)
        val c = wall("C", 1, 800)
        val d = wall("D", 1, 0, 300)
        val gaps = groupDeadSpaces(listOf(a, b, c, d))
        assertEquals(
            listOf(Triple("A", "D", 44), Triple("B", "C", 32)),
            gaps.map { Triple(it.fromName, it.toName, it.gapPx) }.sortedBy { it.first },
        )
        assertEquals(listOf(false, true), gaps.sortedBy { it.fromName }.map { it.isHorizontal })
    }
}
