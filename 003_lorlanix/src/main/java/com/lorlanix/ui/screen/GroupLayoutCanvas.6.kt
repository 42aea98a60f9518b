package com.lorlanix.ui.screen

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ScreenWall
import kotlin.math.ceil

/** Draws the faint panel-pitch grid across the whole canvas. */
private fun DrawScope.drawBackgroundGrid(panelW: Float) {
    // Panels 4 px wide or less get no grid; this also keeps zero or negative widths out of the
    // divisions below.
    if (panelW <= 4f) return
    val lineColor  = Color.White.copy(alpha = 0.06f)
    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f)
    // The extra column and the inclusive loop draw one line past the edge, e.g. width 100 and
    // pitch 30 give lines at 0 through 150.
    val cols = ceil(size.width  / panelW).toInt() + 1
    val rows = ceil(size.height / panelW).toInt() + 1
    for (c in 0..cols) drawLine(lineColor, Offset(c * panelW, 0f), Offset(c * panelW, size.height), 0.5f, pathEffect = dashEffect)
    for (r in 0..rows) drawLine(lineColor, Offset(0f, r * panelW), Offset(size.width, r * panelW), 0.5f, pathEffect = dashEffect)
}

/** Draws the dashed processor zone boundaries and zone labels for a multi-processor group. */
private fun DrawScope.drawGroupProcessorZones(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    panelW: Float,
    measurer: TextMeasurer,
) {
    if (active.size <= 1) return
    if (active.first().groupMirrorMode) return

    val groupID       = active.first().processorGroupID ?: return
    val pg            = ProcessorGroup(groupID, active)
    if (pg.baseProcessorCount <= 1) return

    // The group's pixel extent is the furthest wall edge, e.g. a wall at column 1920 with width
    // 1920 gives 3840.
    val canvasPixelW = active.maxOfOrNull { it.groupPanelCol + it.pixelWidth  } ?: return
    val canvasPixelH = active.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: return
    if (canvasPixelW <= 0 || canvasPixelH <= 0) return

    val processor = active.first().processorType
    val maxPW     = processor.maxPixelWidth
    val maxPH     = processor.maxPixelHeight
    // Zone count per axis, e.g. 3840 / 2560 rounds up to 2 zones.
    val wZones    = ceil(canvasPixelW.toDouble() / maxPW).toInt()
    val hZones    = ceil(canvasPixelH.toDouble() / maxPH).toInt()

    val zoneColor  = Color.Yellow.copy(alpha = 0.9f)
    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f), 0f)
    val lineW      = 2.5f

    // A stored split is used only when there are exactly two width zones.
    val splitPx: Int? = if (wZones == 2) active.firstOrNull()?.groupSplitPx else null

    // Converts wall pixels to canvas units, so refPixelsWide pixels span one panelW.
    val zoneScale = panelW / refPixelsWide
    // Starts at 1, so no boundary is drawn on the outer edge.
    for (zc in 1 until wZones) {
        val pxLine = wSplitPixel(splitPx, maxPW, zc) * zoneScale
        drawLine(zoneColor, Offset(pxLine, 0f), Offset(pxLine, size.height), lineW, pathEffect = dashEffect)
    }
    for (zr in 1 until hZones) {
        val py = zr.toFloat() * maxPH * zoneScale
        drawLine(zoneColor, Offset(0f, py), Offset(size.width, py), lineW, pathEffect = dashEffect)
    }

    val labelStyle = TextStyle(color = Color.Yellow.copy(alpha = 0.7f), fontSize = panelW.coerceIn(9f, 14f).sp, fontFamily = FontFamily.Monospace)
    for (zr in 0 until hZones) for (zc in 0 until wZones) {
        val px     = if (zc == 0) 0f else wSplitPixel(splitPx, maxPW, zc) * zoneScale
        val py     = zr.toFloat() * maxPH * zoneScale
        // Zones are numbered row-major, e.g. with 2 width zones, row 1 column 0 is P3.
        val number = zr * wZones + zc + 1
        drawText(measurer.measure("P$number", labelStyle), topLeft = Offset(px + 4f, py + 4f))
    }
}

/**
 * Labels each wall with its pixel origin, drawn on a dark backing box.
 */
private fun DrawScope.drawScreenCoords(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    panelW: Float,
    measurer: TextMeasurer,
) {
    val textColor = Color.White.copy(alpha = 0.92f)
    val fontSize  = (panelW * 0.45f).coerceIn(8f, 12f)
    val style     = TextStyle(textColor, fontSize = fontSize.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    val pad       = 3f
    for (w in active) {
        // Both axes use the width reference, so horizontal and vertical pixels scale equally.
        val px     = w.groupPanelCol.toFloat() / refPixelsWide * panelW
        val py     = w.groupPanelRow.toFloat() / refPixelsWide * panelW
        val result = measurer.measure("(${w.groupPanelCol}, ${w.groupPanelRow})", style = style)
        // The box is drawn first so the text sits on top, and it extends pad beyond the text on
        // every side.
        drawRoundRect(
            Color.Black.copy(alpha = 0.65f),
            topLeft      = Offset(px + 4f - pad, py + 4f - pad),
            size         = Size(result.size.width + pad * 2, result.size.height + pad * 2),
            cornerRadius = CornerRadius(pad, pad),
        )
        drawText(result, topLeft = Offset(px + 4f, py + 4f))
    }
}
