/*
 * Click callback that puts its wall into the shared editing state, selecting it for editing.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ScreenWall

internal class EditWallAction(
    private val wall: ScreenWall,
    private val editing: MutableState<ScreenWall?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = wall
    }
}
