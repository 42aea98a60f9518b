/*
 * Renders one lazy-list row: it takes the wall at the index, remembers its edit and reorder
 * callbacks, and passes them to ScreenCard.
 */
package com.lorlanix.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

internal class ScreenItemContent(
    private val items: List<ScreenWall>,
    private val store: ProjectStore,
    private val active: List<ScreenWall>,
    private val walls: State<List<ScreenWall>>,
    private val editing: MutableState<ScreenWall?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val wall = items[index]
            val list = walls.value
            // Keyed on wall only, so the callback is rebuilt when a different wall lands in this
            // slot.
            val edit = remember(wall) { EditWallAction(wall, editing) }
            val up = when {
                // The keys include index, so a moved row gets an action that knows its new
                // position.
                index > 0 -> remember(store, wall, active, index) { ReorderUpAction(store, wall, active, index) }
                else -> null
            }
            val down = when {
                // The bound is checked against active, not items, because the action reads
                // active[index + 1].
                index < active.size - 1 -> remember(store, wall, active, index) { ReorderDownAction(store, wall, active, index) }
                else -> null
            }
            ScreenCard(wall, list, store, onEdit = edit, onReorderUp = up, onReorderDown = down)
        }
    }
}
