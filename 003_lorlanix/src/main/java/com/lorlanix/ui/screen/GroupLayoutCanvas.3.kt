package com.lorlanix.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlanix.models.PrevizOrientation
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.DeadSpaceGap
import com.lorlanix.ui.exports.groupDeadSpaces

// Draws markers and px/physical-size labels for the horizontal dead-space gaps between walls of a group.
@Composable
private fun HorizontalDeadSpaceOverlay(
    walls: List<ScreenWall>,
    pw: Float,
    refPixelsWide: Int,
    useMetric: Boolean = true,
) {
    // A gap needs at least two walls.
    if (walls.size < 2) return
    val density = LocalDensity.current
    val allGaps = groupDeadSpaces(walls).filter { it.isHorizontal }
    if (allGaps.isEmpty()) return

    val canvasModifier = Modifier.fillMaxSize()
    // Keys cover every captured value so the cached draw lambda is rebuilt when gaps, scale or
    // walls change.
    val drawWalls = remember(allGaps, pw, refPixelsWide, walls) {
        { scope: DrawScope ->
            for (gap in allGaps) {
                // Scales group pixel coordinates to canvas pixels. A refPixelsWide of 0 makes this
                // Infinity or NaN rather than throwing.
                val s = pw / refPixelsWide
                // Gaps whose ids match no wall are skipped. Ids are compared as strings.
                val fromW = walls.firstOrNull { it.id.toString() == gap.fromId } ?: continue
                val toW   = walls.firstOrNull { it.id.toString() == gap.toId   } ?: continue
                val x1    = (fromW.groupPanelCol + fromW.pixelWidth) * s
                val x2    = toW.groupPanelCol * s
                if (x2 - x1 < 8f) continue
                // The marker sits at the middle of the rows both walls share. With no shared rows,
                // yTop exceeds yBot and the midpoint falls between the two walls' spans.
                val yTop  = maxOf(fromW.groupPanelRow, toW.groupPanelRow)
                val yBot  = minOf(
                    fromW.groupPanelRow + fromW.pixelHeight,
                    toW.groupPanelRow   + toW.pixelHeight,
                )
                val stripH = with(scope) { 6.dp.toPx() }
                scope.drawLine(
                    color = Color.Yellow.copy(alpha = 0.5f),
                    start = Offset(x1,       (yTop + yBot) / 2f * s),
                    end   = Offset(x2,       (yTop + yBot) / 2f * s),
                    strokeWidth = 1f,
                    pathEffect  = PathEffect.dashPathEffect(floatArrayOf(5f, 3f)),
                )
                scope.drawRect(
                    color   = Color.Yellow.copy(alpha = 0.2f),
                    topLeft = Offset(x1, (yTop + yBot) / 2f * s - stripH / 2f),
                    size    = Size(x2 - x1, stripH),
                )
                // The end ticks extend one strip height above and below the centre line.
                scope.drawLine(
                    color       = Color.Yellow.copy(alpha = 0.35f),
                    start       = Offset(x1, (yTop + yBot) / 2f * s - stripH),
                    end         = Offset(x1, (yTop + yBot) / 2f * s + stripH),
                    strokeWidth = 1f,
                )
                scope.drawLine(
                    color       = Color.Yellow.copy(alpha = 0.35f),
                    start       = Offset(x2, (yTop + yBot) / 2f * s - stripH),
                    end         = Offset(x2, (yTop + yBot) / 2f * s + stripH),
                    strokeWidth = 1f,
                )
            }
        }
    }
    Canvas(modifier = canvasModifier, onDraw = drawWalls)

    for (gap in allGaps) {
        val s = pw / refPixelsWide
        val fromW = walls.firstOrNull { it.id.toString() == gap.fromId } ?: continue
        val toW   = walls.firstOrNull { it.id.toString() == gap.toId   } ?: continue
        val x1    = (fromW.groupPanelCol + fromW.pixelWidth) * s
        val x2    = toW.groupPanelCol * s
        // Same 8px cutoff as the draw loop, so a label appears only where a marker was drawn.
        if (x2 - x1 < 8f) continue
        val x1Dp  = with(density) { x1.toDp() }
        val midX  = with(density) { ((x1 + x2) / 2f).toDp() }
        val yTop  = maxOf(fromW.groupPanelRow, toW.groupPanelRow)
        val yBot  = minOf(
            fromW.groupPanelRow + fromW.pixelHeight,
            toW.groupPanelRow   + toW.pixelHeight,
        )
        val midY = with(density) { ((yTop + yBot) / 2f * s).toDp() }

        val physText = formatGapPhys(gap, useMetric)
        val labelText = "${gap.gapPx}px\n$physText"
        // Font size is half of pw, clamped to 6–9sp: pw=14 gives 7sp and pw=40 gives 9sp.
        val fontSize = (pw * 0.5f).coerceIn(6f, 9f)

        // The label is centred about 18dp left of the gap midpoint but never starts within 2dp of
        // the gap's left edge. For example, x1Dp=50 and midX=60 give 42, which is clamped to 52.
        Box(modifier = Modifier.offset(maxOf(x1Dp + 2.dp, midX - 18.dp), midY - 12.dp)) {
            Text(
                text     = labelText,
                modifier = Modifier
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                    .padding(horizontal = 2.dp, vertical = 1.dp),
                color = Color.Yellow,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize   = fontSize.sp,
                    lineHeight = (fontSize * 1.2f).sp,
                    fontFamily = FontFamily.Monospace,
                ),
            )
        }
    }
}

/**
 * Applies a graphicsLayer tilt for previz based on [orientation].
 * - LANDSCAPE: rotate +90° (clockwise).
 * - PORTRAIT:  rotate -90° (counter-clockwise).
 * - UPRIGHT or not in producer mode: no transform.
 */
private fun Modifier.previzTilt(
    producerMode: Boolean,
    orientation: PrevizOrientation,
): Modifier = if (!producerMode || orientation == PrevizOrientation.UPRIGHT) this
else graphicsLayer {
    rotationZ = when (orientation) {
        PrevizOrientation.LANDSCAPE -> 90f
        PrevizOrientation.PORTRAIT  -> -90f
        // Needed for an exhaustive when. UPRIGHT already returns this unchanged above.
        PrevizOrientation.UPRIGHT   -> 0f
    }
}
