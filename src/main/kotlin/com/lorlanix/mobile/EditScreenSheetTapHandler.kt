package com.lorlanix.mobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Gesture handler for the edit screen that clears focus on every tap.
 */
internal class EditScreenSheetTapHandler(
    private val focusManager: FocusManager,
) : PointerInputEventHandler {
    /**
     * Only taps clear focus; drags and long presses are not consumed by this handler.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = { focusManager.clearFocus() })
}
