package com.lorlanix.ui

import com.lorlanix.models.ScreenWall

/**
 * The name a screen is shown by: its own name, else its group name, else its 1-based position
 * in [allWalls].
 */
fun screenDisplayName(wall: ScreenWall, allWalls: List<ScreenWall>): String =
    wall.name.ifEmpty { wall.groupName.ifEmpty { "Screen ${allWalls.indexOfFirst { it.id == wall.id } + 1}" } }
