package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall

/**
 * A dead space between two walls of a group: [gapPx] canvas pixels from the far edge of wall
 * [fromId] to the near edge of wall [toId], left to right when [isHorizontal], else top to bottom.
 * [pitchMM] is millimetres per pixel.
 */
data class DeadSpaceGap(
    val fromId: String,
    val toId: String,
    val fromName: String,
    val toName: String,
    val gapPx: Int,
    val pitchMM: Double,
    val isHorizontal: Boolean,
) {
    val physMM: Double get() = gapPx * pitchMM
    val physIn: Double get() = physMM / 25.4
}

/**
 * The dead spaces between the non-empty [walls] of a group: from each wall to the nearest wall on
 * its right that shares rows with it, and to the nearest wall below that shares columns with it.
 * A neighbour that touches or overlaps gives no gap. The pitch is that of the left or upper wall.
 */
fun groupDeadSpaces(walls: List<ScreenWall>): List<DeadSpaceGap> {
    val live = walls.filter { !it.isEmpty }
    val gaps = mutableListOf<DeadSpaceGap>()
    for (a in live) {
        val right = a.groupPanelCol + a.pixelWidth
        val bottom = a.groupPanelRow + a.pixelHeight
        val pitchMM = a.panelWidthMM / a.pixelsWide.coerceAtLeast(1)
        val beside = live.filter {
            it.id != a.id && it.groupPanelCol >= right &&
                it.groupPanelRow < bottom && a.groupPanelRow < it.groupPanelRow + it.pixelHeight
        }.minByOrNull { it.groupPanelCol }
        if (beside != null && beside.groupPanelCol > right) {
            gaps += DeadSpaceGap(a.id.toString(), beside.id.toString(), a.name, beside.name, beside.groupPanelCol - right, pitchMM, true)
        }
        val below = live.filter {
            it.id != a.id && it.groupPanelRow >= bottom &&
                it.groupPanelCol < right && a.groupPanelCol < it.groupPanelCol + it.pixelWidth
        }.minByOrNull { it.groupPanelRow }
        if (below != null && below.groupPanelRow > bottom) {
            gaps += DeadSpaceGap(a.id.toString(), below.id.toString(), a.name, below.name, below.groupPanelRow - bottom, pitchMM, false)
        }
    }
    return gaps
}
