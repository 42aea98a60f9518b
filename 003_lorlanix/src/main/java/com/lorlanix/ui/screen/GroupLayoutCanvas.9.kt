package com.lorlanix.ui.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt

internal fun canvasHeightDp(
    virtualCanvasH: Int?, containerHeight: Float,
    refPixelsWide: Int, overrideH: Int?, primaryWall: ScreenWall,
    canvasRemapActive: Boolean, canvasTiles: List<CanvasTile>,
    active: List<ScreenWall>, pw: Float
): Float = when {
    // A virtual canvas never renders shorter than its container.
    virtualCanvasH != null && virtualCanvasH > 0 ->
        maxOf(containerHeight.coerceAtLeast(1f), pw * virtualCanvasH / refPixelsWide)
    overrideH != null && overrideH > 0 ->
        maxOf(1f, pw * (overrideH + primaryWall.manualCanvasOffsetY) / refPixelsWide)
    canvasRemapActive ->
        maxOf(1f, pw * (canvasTiles.maxOfOrNull { it.canvasY + it.sourceWall.pixelHeight } ?: 1) / refPixelsWide)
    else ->
        maxOf(240f, active.maxOfOrNull { (it.groupPanelRow + it.pixelHeight) / refPixelsWide.toFloat() * pw } ?: pw)
}

internal fun tileX(
    refPixelsWide: Int, pw: Float,
    draggingIdState: MutableState<UUID?>, draggingGroupIdStrState: MutableState<String?>,
    producerMode: Boolean, dragCanvasDXState: MutableState<Float>, w: ScreenWall
): Float {
    // Every wall in the dragged group shares the live offset, so the group moves as one unit.
    val isTile = draggingIdState.value == w.id ||
                 (draggingGroupIdStrState.value != null && unitKey(producerMode, w) == draggingGroupIdStrState.value)
    // Panel pixels scale to display width; e.g. col 960, ref 1920, pw 800 gives 400.
    return (w.groupPanelCol + if (isTile) dragCanvasDXState.value else 0f) / refPixelsWide * pw
}

internal fun tileY(
    refPixelsWide: Int, pw: Float,
    draggingIdState: MutableState<UUID?>, draggingGroupIdStrState: MutableState<String?>,
    producerMode: Boolean, dragCanvasDYState: MutableState<Float>, w: ScreenWall
): Float {
    val isTile = draggingIdState.value == w.id ||
                 (draggingGroupIdStrState.value != null && unitKey(producerMode, w) == draggingGroupIdStrState.value)
    return (w.groupPanelRow + if (isTile) dragCanvasDYState.value else 0f) / refPixelsWide * pw
}

/**
 * Converts a 10-unit on-screen snap distance into panel pixels, never below 1; e.g. refPixelsWide
 * 1920 at fpw 960 gives 20.
 */
private fun snapThreshold(refPixelsWide: Int, fpw: Float) =
    (10f / fpw * refPixelsWide).roundToInt().coerceAtLeast(1)

/** Snap free-drag position to nearby tile edges, canvas borders, and canvas boundaries. */
fun snapped(
    active: List<ScreenWall>,
    overrideW: Int?, overrideH: Int?, refPixelsWide: Int,
    pixX: Int, pixY: Int, wall: ScreenWall, fpw: Float,
    freshActive: List<ScreenWall> = active
): Pair<Int, Int> {
    val thr = snapThreshold(refPixelsWide, fpw)
    val xC = mutableListOf(0)
    val yC = mutableListOf(0)
    // The override-size candidate lines the wall's far edge up with the canvas edge.
    overrideW?.let { xC += it - wall.pixelWidth }
    overrideH?.let { yC += it - wall.pixelHeight }
    for (o in freshActive) {
        // Skips the dragged wall so it cannot snap to its own edges.
        if (o.id == wall.id) continue
        val oL = o.groupPanelCol; val oR = oL + o.pixelWidth
        val oT = o.groupPanelRow; val oB = oT + o.pixelHeight
        // Both left and right edges of the dragged wall can align with either vertical edge of the
        // other tile.
        xC += listOf(oR, oL, oL - wall.pixelWidth, oR - wall.pixelWidth)
        yC += listOf(oB, oT, oT - wall.pixelHeight, oB - wall.pixelHeight)
    }
    // Snaps only when the nearest candidate is strictly closer than the threshold, otherwise keeps
    // the raw position.
    val x = xC.minByOrNull { abs(it - pixX) }?.let { if (abs(it - pixX) < thr) it else pixX } ?: pixX
    val y = yC.minByOrNull { abs(it - pixY) }?.let { if (abs(it - pixY) < thr) it else pixY } ?: pixY
    // Snapping can never push the wall past the top or left canvas border.
    return Pair(maxOf(0, x), maxOf(0, y))
}

// ── Input + click Modifier extensions ─────────────────────────────────────────

private fun Modifier.wallGestures(
    pwRef: State<Float>, cWRef: State<Float>, cHRef: State<Float>,
    refPixelsWide: Int, pw: Float,
    onWallClick: ((UUID) -> Unit)?, store: ProjectStore, producerMode: Boolean,
    overrideW: Int?, overrideH: Int?, active: List<ScreenWall>,
    dragCanvasDXState: MutableState<Float>, dragCanvasDYState: MutableState<Float>,
    dragRawDXState: MutableState<Float>, dragRawDYState: MutableState<Float>,
    dragScreenDistState: MutableState<Float>,
    frozenPwState: MutableState<Float>, frozenCWState: MutableState<Float>, frozenCHState: MutableState<Float>,
    draggingIdState: MutableState<UUID?>, draggingGroupIdStrState: MutableState<String?>,
    w: ScreenWall
): Modifier = this
    .pointerInput("${w.id}_tap") {
        detectTapGestures(onTap = { onWallClick?.invoke(w.id) })
    }
    .pointerInput(w.id.toString()) {
        // Runs the handler again for each new gesture.
        awaitEachGesture {
            wallGestureHandler(
                pwRef, cWRef, cHRef, w, refPixelsWide, pw,
                onWallClick, store, producerMode, overrideW, overrideH, active,
                dragCanvasDXState, dragCanvasDYState, dragRawDXState, dragRawDYState,
                dragScreenDistState, frozenPwState, frozenCWState, frozenCHState,
                draggingIdState, draggingGroupIdStrState
            )
        }
    }
