package com.lorlanix.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.DeadSpaceGap
import kotlin.math.min

@Composable
private fun VerticalGapOverlay(
    walls: List<ScreenWall>,
    pw: Float,
    refPixelsWide: Int,
    useMetric: Boolean = true
) {
    val gaps = computeVerticalGaps(walls)
    if (gaps.isEmpty()) return

    val density = LocalDensity.current
    // Scale from wall pixel coordinates to canvas pixels.
    val pwActual = pw / refPixelsWide
    // Font tracks half the canvas scale, clamped to 6–9 sp; pw = 20 gives 10, clamped to 9 sp.
    val fontSize = (pw * 0.50f).coerceIn(6f, 9f).sp

    for (info in gaps) {
        val wall = info.wall

        // Pitch is panel millimetres per pixel; coerceAtLeast(1) prevents division by zero when a
        // wall reports zero pixels. For example, a 500 mm panel at 250 px gives 2 mm per pixel.
        val pitchMm = wall.panelWidthMM / wall.pixelsWide.coerceAtLeast(1)
        // Tick width is a quarter of the wall's canvas width, capped at 16 px so wide walls keep a
        // short tick.
        val tickW = min(16f, wall.pixelWidth * pwActual * 0.25f)
        val topY = wall.groupPanelRow * pwActual

        // ── Top gap — measured at this wall's x position ──
        val tpx = info.topGapPx
        if (tpx != null) {
            val xCenterPx = (wall.groupPanelCol + wall.pixelWidth / 2f) * pwActual

            val labelXDp = with(density) { (xCenterPx + tickW / 2f + 2f).toDp() }
            // Centres the label in the space from canvas top to the wall's top edge, lifted 8 dp
            // for the two-line text.
            val labelYDp = with(density) { (topY / 2f).toDp() } - 8.dp

            // Throwaway gap record built only so formatGapPhys can produce the physical-size text.
            val gap = DeadSpaceGap("", "", "", "", tpx, pitchMm, false)
            val physStr = formatGapPhys(gap, useMetric)

            Box(modifier = Modifier.offset(x = labelXDp, y = labelYDp)) {
                Text(
                    text = "${tpx}px\n$physStr",
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                        .padding(horizontal = 2.dp, vertical = 1.dp),
                    color = Color.Yellow,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = fontSize,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = fontSize * 1.2f
                    )
                )
            }
        }

        // ── Gap above — use overlap-group center x when known ──
        val apx = info.aboveGapPx
        if (apx != null) {
            // Falls back to this wall's own centre when no overlap-group centre is known.
            val xCenterPx = (info.aboveOverlapCenterCol ?: (wall.groupPanelCol + wall.pixelWidth / 2f)) * pwActual
            val aboveY = topY - apx * pwActual

            val labelXDp = with(density) { (xCenterPx + tickW / 2f + 2f).toDp() }
            // midpoint of the gap between the wall above and this wall's top
            val labelYDp = with(density) { ((aboveY + topY) / 2f).toDp() } - 8.dp

            val gap = DeadSpaceGap("", "", "", "", apx, pitchMm, false)
            val physStr = formatGapPhys(gap, useMetric)

            Box(modifier = Modifier.offset(x = labelXDp, y = labelYDp)) {
                Text(
                    text = "${apx}px\n$physStr",
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                        .padding(horizontal = 2.dp, vertical = 1.dp),
                    color = Color.Yellow,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = fontSize,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = fontSize * 1.2f
                    )
                )
            }
        }
    }
}
