package com.lorlanix.ui.screen

import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screenDisplayName

/** The wall's canvas column: in producer mode its producer position once one was set, else its group position. */
internal fun effCol(producerMode: Boolean, w: ScreenWall): Int =
    if (producerMode && w.producerPositionInitialized) w.producerPanelCol else w.groupPanelCol

/** The wall's canvas row, chosen like [effCol]. */
internal fun effRow(producerMode: Boolean, w: ScreenWall): Int =
    if (producerMode && w.producerPositionInitialized) w.producerPanelRow else w.groupPanelRow

/**
 * Key of the unit the wall is dragged with, or null when it moves alone. The walls of a mirror
 * group share one position, so they always move together; in producer mode a unified group is
 * one screen and moves together too.
 */
internal fun unitKey(producerMode: Boolean, w: ScreenWall): String? =
    if (w.groupMirrorMode || (producerMode && w.groupUnifiedMode)) w.processorGroupID?.toString() else null

/** The label drawn on a wall: its display name, or in producer mode its group's name when it has one. */
internal fun tileLabelFor(producerMode: Boolean, allWalls: List<ScreenWall>, w: ScreenWall): String =
    if (producerMode) w.groupName.ifEmpty { screenDisplayName(w, allWalls) } else screenDisplayName(w, allWalls)
