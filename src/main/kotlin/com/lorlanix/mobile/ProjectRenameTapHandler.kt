/*
 * Pointer handler that turns on renaming mode on a long press.
 */
package com.lorlanix.mobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ProjectRenameTapHandler(
    private val renaming: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onLongPress is given, so plain taps and double taps leave renaming unchanged.
        detectTapGestures(onLongPress = { renaming.value = true })
    }
}
