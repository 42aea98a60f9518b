/*
 * Click callback that reorders a wall relative to the previous active wall.
 */
package com.lorlanix.mobile

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

internal class ReorderUpAction(
    private val store: ProjectStore,
    private val wall: ScreenWall,
    private val active: List<ScreenWall>,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        // Needs idx >= 1; the later wall is passed first, as ReorderDownAction also does.
        store.reorderWalls(wall.id.toString(), active[idx - 1].id.toString())
    }
}
