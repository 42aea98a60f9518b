/*
 * Click callback that reorders a wall relative to the next active wall.
 */
package com.lorlanix.mobile

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

internal class ReorderDownAction(
    private val store: ProjectStore,
    private val wall: ScreenWall,
    private val active: List<ScreenWall>,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        // Needs idx + 1 within active; the later wall is passed first, as ReorderUpAction also
        // does.
        store.reorderWalls(active[idx + 1].id.toString(), wall.id.toString())
    }
}
