package com.lorlanix.ui.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.positionChange
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.util.UUID
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * One gesture on wall [w]. Past the touch slop the wall, with its whole unit ([unitKey]), follows
 * the pointer at the scale frozen when the drag started, and the wall is selected. On release the
 * new position is snapped ([snapped]) and written to the store for every wall of the unit. A press
 * released within the slop is left to the tap handler.
 */
internal suspend fun AwaitPointerEventScope.wallGestureHandler(
    pwRef: State<Float>, cWRef: State<Float>, cHRef: State<Float>,
    w: ScreenWall, refPixelsWide: Int, pw: Float,
    onWallClick: ((UUID) -> Unit)?, store: ProjectStore, producerMode: Boolean,
    overrideW: Int?, overrideH: Int?, active: List<ScreenWall>,
    dragCanvasDXState: MutableState<Float>, dragCanvasDYState: MutableState<Float>,
    dragRawDXState: MutableState<Float>, dragRawDYState: MutableState<Float>,
    dragScreenDistState: MutableState<Float>,
    frozenPwState: MutableState<Float?>, frozenCWState: MutableState<Float?>, frozenCHState: MutableState<Float?>,
    draggingIdState: MutableState<UUID?>, draggingGroupIdStrState: MutableState<String?>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    dragRawDXState.value = 0f
    dragRawDYState.value = 0f
    dragScreenDistState.value = 0f
    var dragging = false
    try {
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return
            if (!change.pressed) break
            val d = change.positionChange()
            dragRawDXState.value += d.x
            dragRawDYState.value += d.y
            dragScreenDistState.value = hypot(dragRawDXState.value, dragRawDYState.value)
            if (!dragging && dragScreenDistState.value > viewConfiguration.touchSlop) {
                dragging = true
                frozenPwState.value = pwRef.value
                frozenCWState.value = cWRef.value
                frozenCHState.value = cHRef.value
                draggingIdState.value = w.id
                draggingGroupIdStrState.value = unitKey(producerMode, w)
                onWallClick?.invoke(w.id)
            }
            if (dragging) {
                // Consumed, so neither the tap nor the canvas scroll takes the gesture.
                change.consume()
                val fpw = frozenPwState.value ?: pw
                dragCanvasDXState.value = dragRawDXState.value / fpw * refPixelsWide
                dragCanvasDYState.value = dragRawDYState.value / fpw * refPixelsWide
            }
        }
        if (!dragging) return
        val fpw = frozenPwState.value ?: pw
        // The handler outlives recompositions, so the walls' current positions come from the store.
        val stored = store.walls.value
        val fresh = active.mapNotNull { a -> stored.firstOrNull { it.id == a.id } }
            .map { it.copy(groupPanelCol = effCol(producerMode, it), groupPanelRow = effRow(producerMode, it)) }
        val dragged = fresh.firstOrNull { it.id == w.id } ?: return
        val unit = draggingGroupIdStrState.value
        val moving = if (unit != null) fresh.filter { unitKey(producerMode, it) == unit } else listOf(dragged)
        // The other walls of the unit move along, so they are no snap targets.
        val targets = fresh.filter { it.id == dragged.id || moving.none { m -> m.id == it.id } }
        val (x, y) = snapped(
            active, overrideW, overrideH, refPixelsWide,
            dragged.groupPanelCol + (dragRawDXState.value / fpw * refPixelsWide).roundToInt(),
            dragged.groupPanelRow + (dragRawDYState.value / fpw * refPixelsWide).roundToInt(),
            dragged, fpw, targets,
        )
        for (m in moving) {
            val mx = m.groupPanelCol + x - dragged.groupPanelCol
            val my = m.groupPanelRow + y - dragged.groupPanelRow
            if (producerMode) store.transformWall(m.id.toString()) {
                it.copy(producerPanelCol = mx, producerPanelRow = my, producerPositionInitialized = true)
            } else store.setScreenGroupPosition(m.id, mx, my)
        }
    } finally {
        if (dragging) {
            dragCanvasDXState.value = 0f
            dragCanvasDYState.value = 0f
            frozenPwState.value = null
            frozenCWState.value = null
            frozenCHState.value = null
            draggingIdState.value = null
            draggingGroupIdStrState.value = null
        }
    }
}

/**
 * Drag gesture of an overlay. A plain drag reports its pixel moves to [onMove] and ends with
 * [onMoveEnd]. When [allowResize], a drag started with Shift held resizes instead: its horizontal
 * pixels go to [onResize] (rightwards grows) and it ends with [onResizeEnd]. The changes are
 * consumed, so the canvas does not scroll meanwhile.
 */
internal suspend fun PointerInputScope.detectMoveOrResize(
    onMove: (Float, Float) -> Unit,
    onMoveEnd: () -> Unit,
    onResize: (Float) -> Unit,
    onResizeEnd: () -> Unit,
    allowResize: Boolean,
) = awaitEachGesture {
    val down = awaitFirstDown(requireUnconsumed = false)
    val resizing = allowResize && currentEvent.keyboardModifiers.isShiftPressed
    val report = { dx: Float, dy: Float -> if (resizing) onResize(dx) else onMove(dx, dy) }
    val start = awaitTouchSlopOrCancellation(down.id) { change, overSlop ->
        change.consume()
        report(overSlop.x, overSlop.y)
    } ?: return@awaitEachGesture
    drag(start.id) { change ->
        val d = change.positionChange()
        change.consume()
        report(d.x, d.y)
    }
    if (resizing) onResizeEnd() else onMoveEnd()
}
