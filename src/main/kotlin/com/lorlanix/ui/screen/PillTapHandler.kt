package com.lorlanix.ui.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pill tap handling: on tap, resets the committed fractions and dx/dy to zero
 * and reports (0, 0) to the pill callback, if one is set.
 */
internal class PillTapHandler(
    private val onPillRef: State<((Double, Double) -> Unit)?>,
    private val pillCommittedFX: MutableState<Double>,
    private val pillCommittedFY: MutableState<Double>,
    private val pillDeltaX:      MutableState<Float>,
    private val pillDeltaY:      MutableState<Float>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Any tap resets the pill, whatever its current offset.
        detectTapGestures {
            // Committed fractions and live deltas are both zeroed so no leftover drag offset is
            // added back on the next frame.
            pillCommittedFX.value = 0.0
            pillCommittedFY.value = 0.0
            pillDeltaX.value = 0f
            pillDeltaY.value = 0f
            // The callback is read through State at tap time, so a replaced callback is used
            // without restarting the gesture detector.
            onPillRef.value?.invoke(0.0, 0.0)
        }
    }
}
