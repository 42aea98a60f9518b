package com.lorlanix.ui.wiring

import androidx.compose.ui.geometry.Offset
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ProductType
import com.lorlanix.models.ScreenWall
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class WiringGeometryTest {
    private fun wall(w: Int, h: Int, group: UUID? = null) =
        ScreenWall(widthPanels = w, heightRows = h, product = ProductType.GRAPHITE, processorGroupID = group)

    @Test
    fun `row heights follow half rows and corner companions per column`() {
        // GRAPHITE panels are twice as tall as wide: panelW 10 gives full rows of 20.
        val w = wall(4, 3).copy(lastRowHalf = true, cornerTiles = setOf(CornerPosition.TL))
        // Column 0: corner half cell, top companion, a full row, then the half last row.
        assertEquals(listOf(10f, 10f, 20f, 10f), (0 until w.visualRowCount(0)).map { wiringRowH(w, it, 0, 10f) })
        assertEquals(40f, wiringRowY(w, 3, 0, 10f))
        // Column 3 is out of the corner's reach: two full rows and the half last row.
        assertEquals(3, w.visualRowCount(3))
        assertEquals(10f, wiringRowH(w, 2, 3, 10f))
        assertEquals(40f, wiringRowY(w, 2, 3, 10f))
    }

    @Test
    fun `y-cable junction sits beyond the branch starts, mirrored from the rear`() {
        val w = wall(2, 2)
        val b1 = listOf(PanelCoord(0, 0, w.id), PanelCoord(0, 1, w.id))
        val b2 = listOf(PanelCoord(1, 0, w.id), PanelCoord(1, 1, w.id))
        val front = yCableLayout(listOf(b1, b2), listOf(w), 10f, 0f, 0f, viewFromRear = false)!!
        assertEquals(listOf(Offset(5f, 10f), Offset(15f, 10f)), front.branchStarts)
        assertEquals(Offset(10f, 4f), front.junction)
        val rear = yCableLayout(listOf(b1, b2), listOf(w), 10f, 0f, 0f, viewFromRear = true)!!
        assertEquals(listOf(Offset(15f, 10f), Offset(5f, 10f)), rear.branchStarts)
        // A branch whose panels lie outside the group leaves one branch: no junction.
        val other = listOf(PanelCoord(0, 0, UUID.randomUUID()))
        assertNull(yCableLayout(listOf(b1, other), listOf(w), 10f, 0f, 0f, viewFromRear = false))
    }

    @Test
    fun `processor numbering counts earlier groups once and skips empty walls`() {
        val a = UUID.randomUUID()
        val b = UUID.randomUUID()
        val single = wall(4, 2)
        val a1 = wall(4, 2, a)
        val a2 = wall(4, 2, a)
        val empty = wall(0, 0)
        val b1 = wall(4, 2, b)
        val b2 = wall(4, 2, b)
        val all = listOf(single, a1, a2, empty, b1, b2)
        assertEquals(0, globalProcessorOffset(single, all))
        assertEquals(1, globalProcessorOffset(a2, all))
        // Group a counts once although it has two walls; every member of group b gets one offset.
        assertEquals(2, globalProcessorOffset(b1, all))
        assertEquals(2, globalProcessorOffset(b2, all))
    }
}
