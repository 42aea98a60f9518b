package com.lorlanix.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlanix.models.PrevizOrientation
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.groupDeadSpaces
import kotlin.math.max
import kotlin.math.min

/**
 * Outside producer mode every label sits bottom-left. Only ceiling and angled-right views move it.
 */
private fun previzLabelAlignment(
    producerMode: Boolean,
    orientation: PrevizOrientation
): Alignment =
    if (!producerMode) Alignment.BottomStart
    else when (orientation) {
        PrevizOrientation.CEILING -> Alignment.TopStart
        PrevizOrientation.ANGLED_RIGHT -> Alignment.BottomEnd
        else -> Alignment.BottomStart
    }

@Composable
private fun TileLabel(label: String, panelW: Float, alignment: Alignment = Alignment.BottomStart) {
    val panelWDp = with(LocalDensity.current) { panelW.toDp() }
    // The font is 55% of the panel width's dp value, clamped to 7–11 sp. A 16 dp panel gives 8.8
    // sp.
    val fontSize = (panelWDp * 0.55f).value.coerceIn(7f, 11f).sp
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = alignment) {
        Text(
            text = label,
            modifier = Modifier
                .padding(4.dp)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(3.dp))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            color = Color.White.copy(alpha = 0.85f),
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = fontSize,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif
            )
        )
    }
}

// Draws a line with end ticks across each horizontal gap between two walls, at the middle of their vertical overlap.
private fun DrawScope.drawHorizontalDeadSpaceLines(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    pw: Float
) {
    val gaps = groupDeadSpaces(active).filter { it.isHorizontal }
    if (gaps.isEmpty()) return
    // Float division, so a zero refPixelsWide gives an infinite or NaN scale rather than throwing.
    // For example, pw 960 over 1920 reference pixels is a scale of 0.5.
    val scale = pw / refPixelsWide
    val lineColor = Color(0xFFFFEB3B).copy(alpha = 0.7f)
    for (g in gaps) {
        // Gap ids are strings, so wall ids are compared as text. A gap naming a wall not in active
        // is skipped.
        val from = active.firstOrNull { it.id.toString() == g.fromId } ?: continue
        val to = active.firstOrNull { it.id.toString() == g.toId } ?: continue
        val x1 = (from.groupPanelCol + from.pixelWidth) * scale
        val x2 = to.groupPanelCol * scale
        // Skips gaps under 2 drawn pixels, and any where the target wall starts left of the
        // source's right edge.
        if (x2 - x1 < 2f) continue
        val oTop = max(from.groupPanelRow, to.groupPanelRow)
        val oBot = min(from.groupPanelRow + from.pixelHeight, to.groupPanelRow + to.pixelHeight)
        val midY = (oTop + oBot) / 2f * scale
        // Tick half-height is 40% of the scaled overlap, capped at 16. A 100 px overlap at scale
        // 0.5 gives 20, so 16 is used.
        val tickH = min(16f, (oBot - oTop) * scale * 0.4f)
        drawLine(lineColor, Offset(x1, midY), Offset(x2, midY), 1.2f)
        drawLine(lineColor, Offset(x1, midY - tickH), Offset(x1, midY + tickH), 1.2f)
        drawLine(lineColor, Offset(x2, midY - tickH), Offset(x2, midY + tickH), 1.2f)
    }
}
