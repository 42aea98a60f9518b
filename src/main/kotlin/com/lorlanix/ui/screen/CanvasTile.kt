package com.lorlanix.ui.screen

import com.lorlanix.models.ScreenWall
import java.util.UUID

/**
 * One drawn piece of a wall in the canvas-remap layout: the whole wall, a part of a column split,
 * a row band or a column band. [panelCol]/[panelRow] are its canvas pixel origin, [widthPanels]
 * its panel columns and [customHeightRows] its rows when it holds fewer than the wall.
 */
internal data class CanvasTile(
    val key: String,
    val wallId: UUID,
    val source: ScreenWall,
    val panelCol: Int,
    val panelRow: Int,
    val widthPanels: Int,
    val label: String,
    val isContinuationTile: Boolean,
    val customHeightRows: Int? = null,
    val firstRowHalf: Boolean = source.firstRowHalf,
    val lastRowHalf: Boolean = source.lastRowHalf,
) {
    // The names the canvas reads the tile by.
    val sourceWall: ScreenWall get() = source
    val canvasX: Int get() = panelCol
    val canvasY: Int get() = panelRow
    val displayPanels: Int get() = widthPanels
    val displayRows: Int get() = customHeightRows ?: source.heightRows
}

/**
 * A wall's vertical dead space, in canvas pixels: from the canvas top when no wall is above it
 * ([topGapPx]), else from the nearest wall above ([aboveGapPx]), measured at the middle
 * ([aboveOverlapCenterCol]) of the columns the two share.
 */
internal data class VerticalGapInfo(
    val wall: ScreenWall,
    val topGapPx: Int?,
    val aboveGapPx: Int?,
    val aboveOverlapCenterCol: Float?,
)
