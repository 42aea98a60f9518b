package com.lorlanix.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.lorlanix.models.PrevizOrientation
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.DeadSpaceGap

private fun drawDeadSpaceGaps(
    gaps: List<DeadSpaceGap>,
    pw: Float,
    refPixelsWide: Int,
    walls: List<ScreenWall>,
    drawScope: DrawScope,
) {
    for (gap in gaps) {
        // Converts reference-wall pixels to canvas pixels; pw 960 over refPixelsWide 1920 gives
        // 0.5.
        val scale = pw / refPixelsWide
        // Gaps are matched to walls by the string form of the id; a gap naming a missing wall is
        // not drawn.
        val fromW = walls.firstOrNull { it.id.toString() == gap.fromId } ?: continue
        val toW = walls.firstOrNull { it.id.toString() == gap.toId } ?: continue
        // X position: right edge of fromW → left edge of toW
        val x1 = (fromW.groupPanelCol + fromW.pixelWidth) * scale
        val x2 = toW.groupPanelCol * scale
        // Skips overlapping walls (negative width) and gaps under 4 canvas px, which would be too
        // short to show end ticks.
        if (x2 - x1 < 4f) continue
        // Y center: vertical center of the rows the two walls share
        val overlapTop    = maxOf(fromW.groupPanelRow, toW.groupPanelRow)
        val overlapBottom = minOf(
            fromW.groupPanelRow + fromW.pixelHeight,
            toW.groupPanelRow + toW.pixelHeight
        )
        val midY = (overlapTop + overlapBottom) / 2f * scale
        // Tick half-height is 40% of the shared rows, capped at 16; 100 shared ref px at scale 0.5
        // gives 20, capped to 16.
        val tickH = minOf(16f, (overlapBottom - overlapTop) * scale * 0.4f)
        val color = Color.Yellow.copy(alpha = 0.6f)
        // Horizontal span line
        drawScope.drawLine(color, Offset(x1, midY), Offset(x2, midY), strokeWidth = 1f)
        // Left end tick
        drawScope.drawLine(color, Offset(x1, midY - tickH), Offset(x1, midY + tickH), strokeWidth = 1f)
        // Right end tick
        drawScope.drawLine(color, Offset(x2, midY - tickH), Offset(x2, midY + tickH), strokeWidth = 1f)
    }
}

private fun applyPrevizTilt(
    orientation: PrevizOrientation,
    layer: GraphicsLayerScope,
) {
    // Scaling by density keeps the perspective strength the same across screen densities.
    layer.cameraDistance = 10f * layer.density
    when (orientation) {
        PrevizOrientation.FLOOR -> {
            // Pivot on the top edge and tilt about the X axis.
            layer.transformOrigin = TransformOrigin(pivotFractionX = 0.5f, pivotFractionY = 0f)
            layer.rotationX = 62f
        }
        PrevizOrientation.CEILING -> {
            // Pivot on the bottom edge and tilt about the X axis the other way.
            layer.transformOrigin = TransformOrigin(pivotFractionX = 0.5f, pivotFractionY = 1f)
            layer.rotationX = -62f
        }
        PrevizOrientation.ANGLED_LEFT -> {
            // Pivot on the right edge and turn about the Y axis.
            layer.transformOrigin = TransformOrigin(pivotFractionX = 1f, pivotFractionY = 0.5f)
            layer.rotationY = 58f
        }
        PrevizOrientation.ANGLED_RIGHT -> {
            // Pivot on the left edge and turn about the Y axis the other way.
            layer.transformOrigin = TransformOrigin(pivotFractionX = 0f, pivotFractionY = 0.5f)
            layer.rotationY = -58f
        }
        PrevizOrientation.UPRIGHT -> { /* no transform */ }
    }
}

/** Computes the horizontal overlap width (in ref px) between the span [wL]..[wR] and [other].
 *  Positive means they share horizontal space. */
private fun overlapWidth(wR: Int, wL: Int, other: ScreenWall): Int {
    // Span 0..100 against a wall at column 80, width 50, gives min(100,130) − max(0,80) = 20;
    // disjoint spans give zero or less.
    return minOf(wR, other.groupPanelCol + other.pixelWidth) - maxOf(wL, other.groupPanelCol)
}

private fun bottomEdge(other: ScreenWall): Int = other.groupPanelRow + other.pixelHeight

/**
 * Returns the absolute pixel X position in reference-wall space of split boundary [col].
 *
 * When [manualSplitPx] is set it replaces the first boundary ([col] == 1).
 * For all other boundaries the position is [col] × [maxPW].
 */
private fun wSplitPixel(manualSplitPx: Int?, maxPW: Int, col: Int): Int =
    if (col == 1 && manualSplitPx != null) manualSplitPx else col * maxPW
