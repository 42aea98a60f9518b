package com.lorlanix.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.lorlanix.models.toFixed
import com.lorlanix.ui.exports.DeadSpaceGap

/*
 * Top-level drawing and formatting helpers for the group layout canvas: the SMPTE
 * colour-bar test pattern and the formatting of physical dead-space gap lengths.
 */

private fun DrawScope.drawGroupSmpte(sizeScale: Float = 1f) {
    val barArgb = intArrayOf(
        0xFFBFBFBF.toInt(), 0xFFBFBF00.toInt(), 0xFF00BFBF.toInt(), 0xFF00BF00.toInt(),
        0xFFBF00BF.toInt(), 0xFFBF0000.toInt(), 0xFF0000BF.toInt(),
    )
    val gW = size.width; val gH = size.height
    // Seven bars share 45% of the width times sizeScale, so 1000 px at scale 1 gives bars about
    // 64.3 px wide.
    val stripW = gW * 0.45f * sizeScale; val barW = stripW / 7f
    val stripH = barW * 0.8f; val plugeH = stripH * 0.3f
    // The bar and pluge block is centred horizontally, and vertically on 75% of the height.
    val stripX = gW / 2f - stripW / 2f; val stripY = gH * 0.75f - (stripH + plugeH) / 2f
    barArgb.forEachIndexed { i, c ->
        drawRect(Color(c), Offset(stripX + i * barW, stripY), Size(barW, stripH))
    }
    for (i in 0 until 14) {
        // Dividing by 13 rather than 14 makes the last of the 14 pluge steps pure white and the
        // first pure black.
        val v = i / 13f
        drawRect(Color(v, v, v), Offset(stripX + i * stripW / 14f, stripY + stripH), Size(stripW / 14f, plugeH))
    }
    drawRect(Color.White.copy(alpha = 0.25f), Offset(stripX, stripY), Size(stripW, stripH), style = Stroke(0.5f))
    drawRect(Color.White.copy(alpha = 0.18f), Offset(stripX, stripY + stripH), Size(stripW, plugeH), style = Stroke(0.5f))
}

// ══════════════════════════════════════════════════════════════════════════════


fun formatGapPhys(gap: DeadSpaceGap, useMetric: Boolean): String =
    if (useMetric) {
        // From 1000 mm the length is shown in metres, otherwise in centimetres.
        if (gap.physMM >= 1000) "${(gap.physMM / 1000).toFixed(2)}m" else "${(gap.physMM / 10).toFixed(1)}cm"
    } else {
        // From 12 inches it is shown in feet, so 30 in gives 2.5 feet.
        if (gap.physIn >= 12) "${(gap.physIn / 12).toFixed(1)}'" else "${gap.physIn.toFixed(2)}\""
    }
