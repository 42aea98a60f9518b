package com.lorlanix.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.lorlanix.models.ScreenWall
import kotlin.comparisons.compareBy
import kotlin.math.min

private fun computeVerticalGaps(walls: List<ScreenWall>): List<VerticalGapInfo> {
    val perWall = walls.mapNotNull { w ->
        val wL = w.groupPanelCol
        // Right edge is exclusive, so walls that only touch at an edge do not count as
        // overlapping.
        val wR = wL + w.pixelWidth

        // Other walls lying entirely above w that overlap it horizontally
        val above = walls.filter { o ->
            o.id != w.id &&
            o.groupPanelCol < wR  && wL < o.groupPanelCol + o.pixelWidth &&
            o.groupPanelRow + o.pixelHeight <= w.groupPanelRow
        }

        // Pick the wall above by horizontal overlap with w, then by its bottom edge
        val nearest = above.maxWithOrNull(
            compareBy<ScreenWall>(
                { minOf(wR, it.groupPanelCol + it.pixelWidth) - maxOf(wL, it.groupPanelCol) },
                { it.groupPanelRow + it.pixelHeight }
            )
        )

        val wallTop = w.groupPanelRow

        if (nearest != null) {
            val nearestBottom = nearest.groupPanelRow + nearest.pixelHeight
            val dist = wallTop - nearestBottom
            // Touching or overlapping walls give dist <= 0 and yield no entry. A wall with any
            // wall above it never falls back to a gap measured to row 0.
            if (dist > 0) {
                val overlapLeft = maxOf(wL, nearest.groupPanelCol)
                val overlapRight = minOf(wR, nearest.groupPanelCol + nearest.pixelWidth)
                // Midpoint of the shared span. For example, an overlap of 100..300 gives 200.
                val overlapCenter = (overlapLeft + overlapRight) / 2.0f
                VerticalGapInfo(w, null, dist, overlapCenter)
            } else null
        } else if (wallTop > 0) {
            VerticalGapInfo(w, wallTop, null, null)
        } else null
    }

    // Dedupe by group: for each (groupId, topGapPx, aboveGapPx) key, keep only the leftmost
    // member. Walls outside any group are keyed by their own id, so they stay un-deduped.
    return perWall.groupBy { g ->
        val gid = g.wall.processorGroupID
        // The gap values are part of the key, so group members with different gaps stay separate
        // entries.
        if (gid != null) listOf<Any?>(gid, g.topGapPx, g.aboveGapPx)
        else listOf<Any?>(g.wall.id, g.topGapPx, g.aboveGapPx)
    }.values.map { group -> group.minBy { it.wall.groupPanelCol } }
}

private fun DrawScope.drawVerticalGapLines(
    active: List<ScreenWall>, refPixelsWide: Int, pw: Float
) {
    val gaps = computeVerticalGaps(active)
    if (gaps.isEmpty()) return

    // Canvas units per reference pixel. For example, pw 960 and refPixelsWide 1920 give 0.5.
    val scale = pw / refPixelsWide
    val color = Color(0xFFFFEB3B).copy(alpha = 0.7f)

    for (g in gaps) {
        val w = g.wall
        // The cap width is the smaller of 16 and a quarter of the wall's scaled width. For
        // example, 200 px at scale 0.5 gives 25, capped to 16.
        val capHalf = min(16f, w.pixelWidth * scale * 0.25f)
        val topY = w.groupPanelRow * scale

        g.topGapPx?.let {
            val xAtCenter = (w.groupPanelCol + w.pixelWidth / 2f) * scale
            drawLine(color, Offset(xAtCenter, 0f), Offset(xAtCenter, topY), strokeWidth = 1.2f)
            drawLine(color, Offset(xAtCenter - capHalf / 2f, 0f), Offset(xAtCenter + capHalf / 2f, 0f), strokeWidth = 1.2f)
            drawLine(color, Offset(xAtCenter - capHalf / 2f, topY), Offset(xAtCenter + capHalf / 2f, topY), strokeWidth = 1.2f)
        }

        g.aboveGapPx?.let { distPx ->
            val xAtCol = (g.aboveOverlapCenterCol ?: (w.groupPanelCol + w.pixelWidth / 2f)) * scale
            val aboveY = topY - distPx * scale
            drawLine(color, Offset(xAtCol, aboveY), Offset(xAtCol, topY), strokeWidth = 1.2f)
            drawLine(color, Offset(xAtCol - capHalf / 2f, aboveY), Offset(xAtCol + capHalf / 2f, aboveY), strokeWidth = 1.2f)
            drawLine(color, Offset(xAtCol - capHalf / 2f, topY), Offset(xAtCol + capHalf / 2f, topY), strokeWidth = 1.2f)
        }
    }
}
