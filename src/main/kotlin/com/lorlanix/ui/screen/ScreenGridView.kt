package com.lorlanix.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.wiring.wallPaletteLight

/**
 * Draws one wall's panels, filling its parent: a checkerboard in the wall's colour, each column as
 * its visual rows, with half-height and corner companion rows at half height. [simplifiedPanels]
 * draws the wall as one outlined block. [showPanelLabels] writes "column,row" (from 1) on panels
 * at least 24 px wide ([panelW] is the panel width in px). [customColors] are ARGB values that
 * extend the palette. The view has no input handling of its own, whatever [interactive] says, so
 * the caller's gestures reach it.
 */
@Composable
fun ScreenGridView(
    wall: ScreenWall,
    panelW: Float,
    showPanelLabels: Boolean,
    simplifiedPanels: Boolean,
    interactive: Boolean,
    customColors: List<Int>,
    modifier: Modifier = Modifier,
) {
    val textMeasurer = rememberTextMeasurer()
    // The wiring diagram's wall colours, picked by ScreenWall.colorIndex; the user's custom colours follow them.
    val colors = wallPaletteLight + customColors.map { Color(it) }
    val base = colors[wall.colorIndex.mod(colors.size)]
    Canvas(modifier.fillMaxSize()) {
        if (wall.widthPanels <= 0 || wall.heightPanels <= 0.0) return@Canvas
        if (simplifiedPanels) {
            drawRect(base.copy(alpha = 0.6f))
            drawRect(base, style = Stroke(1.5f))
            return@Canvas
        }
        val colW = size.width / wall.widthPanels
        // One full row's height; heightPanels counts a half row as 0.5.
        val rowH = size.height / wall.heightPanels.toFloat()
        val labelStyle = TextStyle(color = Color.White.copy(alpha = 0.7f), fontSize = 9.sp, fontFamily = FontFamily.Monospace)
        for (col in 0 until wall.widthPanels) {
            var y = 0f
            for (vRow in 0 until wall.visualRowCount(col)) {
                val row = wall.logicalRow(vRow, col)
                val h = if (row == null || wall.isHalfHeightPanel(row, col)) rowH / 2f else rowH
                val light = ((row ?: vRow) + col) % 2 == 0
                drawRect(
                    color = base.copy(alpha = if (light) 0.85f else 0.5f),
                    topLeft = Offset(col * colW + 0.5f, y + 0.5f),
                    size = Size(colW - 1f, h - 1f),
                )
                if (showPanelLabels && row != null && panelW >= 24f) {
                    val text = textMeasurer.measure("${col + 1},${row + 1}", labelStyle)
                    if (text.size.width <= colW - 4f && text.size.height <= h - 4f) {
                        drawText(text, topLeft = Offset(col * colW + 3f, y + 2f))
                    }
                }
                y += h
            }
        }
    }
}
