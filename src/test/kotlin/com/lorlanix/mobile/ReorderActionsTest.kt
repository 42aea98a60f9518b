/*
 * ReorderDownAction and ReorderUpAction are invoked like functions. Each takes the store, a wall,
 * the wall list it came from and its index, and swaps that wall with its neighbour in the store.
 */
package com.lorlanix.mobile

import com.lorlanix.models.ProjectStore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReorderActionsTest {
    @Test
    fun `down swaps a screen with the next one, up with the previous one`() {
        val store = ProjectStore().apply { newProject(); addWall(); addWall() }
        for ((i, name) in listOf("A", "B", "C").withIndex()) {
            store.transformWall(store.walls.value[i].id.toString()) { it.copy(name = name) }
        }
        val names = { store.walls.value.map { it.name } }

        var walls = store.walls.value
        ReorderDownAction(store, walls[0], walls, 0)()
        assertEquals(listOf("B", "A", "C"), names())

        // The list is read again after the first move because each action works from the list and
        // index it was given.
        walls = store.walls.value
        ReorderUpAction(store, walls[2], walls, 2)()
        assertEquals(listOf("B", "C", "A"), names())
    }
}
