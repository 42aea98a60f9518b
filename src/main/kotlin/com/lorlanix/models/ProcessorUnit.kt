package com.lorlanix.models

import java.util.UUID

/** One physical processor (or one backup spare) with the screens staged on its raster. */
data class ProcessorUnit(
    val number: Double,
    val autoNumber: Double,
    val processorType: ProcessorType,
    val maxPixelWidth: Int,
    val maxPixelHeight: Int,
    val portsUsed: Int,
    val usablePorts: Int,
    val screens: List<ProcUnitScreen>,
    val groupKey: String,
    val localIndex: Int,
    /** The number of the main unit this backup mirrors; null for a main unit. */
    val mirrorsNumber: Double?,
    /** The clone parent's number, if this unit is a clone. */
    val cloneOfNumber: Double?,
    /** Walls the hand plan re-staged onto this unit. */
    val stagedWallIDs: Set<UUID> = emptySet(),
    val editedByPlan: Boolean = false
) {
    val isBackup: Boolean get() = mirrorsNumber != null
}

/** One screen box (or slice of a screen) on a processor unit's raster. */
data class ProcUnitScreen(
    val wallID: UUID,
    val label: String,
    val colorIndex: Int,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val panelPixelsWide: Int,
    val panelPixelsTall: Int,
    /** Pixel crop of the wall this box shows. */
    val srcX: Int,
    val srcY: Int = 0,
    /** Position on the unit's raster, in unit-local px. */
    val rasterX: Int,
    val rasterY: Int,
    val portsOnUnit: Int,
    /** A read-only copy of a screen of a clone parent or clone. */
    val isGhost: Boolean = false
)

/** The processor number and physical port a panel chain is labelled with. */
data class ProcPortLabel(val number: Double, val port: XDPortID)

/** Change in processor count and distribution boxes that the hand plan makes to a group. */
data class HandAssignmentDelta(val processors: Int, val distributionBoxes: Int)

/** True when the canvas remap lays the wall out as more than one piece (split column, rows or columns). */
val ScreenWall.hasCanvasRemapFold: Boolean
    get() = canvasRemapTiles(listOf(this), listOf(this)).size > 1

/** How far the canvas remap moves the wall's left edge: its leftmost remap piece against its group column. */
val ScreenWall.canvasRemapShiftX: Int
    get() = (canvasRemapTiles(listOf(this), listOf(this)).minOfOrNull { it.canvasX } ?: groupPanelCol) - groupPanelCol
