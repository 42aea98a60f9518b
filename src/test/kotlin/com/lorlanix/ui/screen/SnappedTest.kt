package com.lorlanix.ui.screen

import com.lorlanix.models.ProductType
import com.lorlanix.models.ScreenWall
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SnappedTest {
    // ROE_DIAMOND39 panels are 128 × 128 px. The neighbour spans x 0..512 and y 0..256, the dragged
    // wall is 256 × 256. At fpw 20 with a 128 px reference the threshold is 10 / 20 × 128 = 64 px.
    private val neighbour = ScreenWall(name = "Left", widthPanels = 4, heightRows = 2, product = ProductType.ROE_DIAMOND39)
    private val dragged = ScreenWall(name = "Right", widthPanels = 2, heightRows = 2, product = ProductType.ROE_DIAMOND39, groupPanelCol = 900)
    private val walls = listOf(neighbour, dragged)

    @Test
    fun `a drop near the neighbour's right edge snaps onto it`() {
        // x 520 is 8 px from the edge at 512; y 3 is 3 px from the shared top 0.
        assertEquals(Pair(512, 0), snapped(walls, null, null, 128, 520, 3, dragged, 20f))
    }

    @Test
    fun `a drop exactly the threshold away stays where it was dropped`() {
        // x 576 is 64 px from 512 and y 100 is 100 px from 0; snapping needs strictly less than 64.
        assertEquals(Pair(576, 100), snapped(walls, null, null, 128, 576, 100, dragged, 20f))
    }
}
