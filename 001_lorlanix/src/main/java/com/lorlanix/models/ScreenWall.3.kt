package com.lorlanix.models

import kotlinx.serialization.Serializable

@Serializable
data class ScreenWall(
    var widthPanels: Int = 0,
    var heightRows: Int = 0,
    var product: ProductType = ProductType.GRAPHITE,
    var cornerTiles: Set<CornerPosition> = emptySet(),
    var triangleTiles: Set<TrianglePosition> = emptySet(),
    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),
    var customSpec: CustomProduct? = null,
    var projectorSpec: ProjectorSpec? = null,
    var canvasSplitRows: Int = 1,
    var canvasRowSpacingY: Int = 0,
    var canvasSplitCols: Int = 1,
    var canvasColSpacingX: Int = 0,
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0
) {
    // ── Projector-specific properties ──

    /** True when this wall is a projector grid configuration. */
    val isProjector: Boolean get() = product == ProductType.PROJECTOR

    /**
     * Half rows are tested first, so they stay half height even on GRAPHITE_HALF. That product
     * never gets half-height corner panels.
     */
    fun isHalfHeightPanel(row: Int, col: Int): Boolean {
        if (hasFirstHalfRow && row == 0) return true
        if (hasLastHalfRow && row == heightRows - 1) return true

        if (product == ProductType.GRAPHITE_HALF) return false

        val w = widthPanels - 1
        val h = heightRows - 1

        // A corner or triangle tile makes the two outermost columns at that corner half height
        // (cols 0–1 on the left, w-1 and w on the right).
        if (row == 0 && col <= 1 && (activeCornerTiles.contains(CornerPosition.TL) || activeTriangleTiles.contains(TrianglePosition.TL))) return true
        if (row == h && col <= 1 && (activeCornerTiles.contains(CornerPosition.BL) || activeTriangleTiles.contains(TrianglePosition.BL))) return true
        if (row == 0 && col >= w - 1 && (activeCornerTiles.contains(CornerPosition.TR) || activeTriangleTiles.contains(TrianglePosition.TR))) return true
        if (row == h && col >= w - 1 && (activeCornerTiles.contains(CornerPosition.BR) || activeTriangleTiles.contains(TrianglePosition.BR))) return true
        return false
    }
    fun getEffectivePanelWidthRatio(): Double {
        if (!isProjector) return 1.0
        val spec = projectorSpec ?: ProjectorSpec()
        val contentW = spec.resolution.pixelsWide.toDouble()
        if (contentW <= 0) return 1.0
        val totalW = widthPanels.toDouble()
        val overlap = spec.blendOverlapPx.toDouble()
        // Each seam between neighbours loses one overlap. Example: 3 × 1920 px with a 200 px
        // overlap gives 5360 / 5760 ≈ 0.93.
        val effectivePitchW = (totalW * contentW) - ((totalW - 1) * overlap)
        val nominalW = totalW * contentW
        return effectivePitchW / nominalW
    }

    fun getEffectivePanelHeightRatio(): Double {
        // A single projector row has no vertical seam, so the ratio is exactly 1.
        if (!isProjector || heightRows <= 1) return 1.0
        val spec = projectorSpec ?: ProjectorSpec()
        val contentH = spec.resolution.pixelsTall.toDouble()
        if (contentH <= 0) return 1.0
        val totalH = heightRows.toDouble()
        val overlap = spec.blendOverlapVerticalPx.toDouble()
        val effectivePitchH = (totalH * contentH) - ((totalH - 1) * overlap)
        val nominalH = totalH * contentH
        return effectivePitchH / nominalH
    }

    val pixelsWide: Int
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.pixelsWide ?: 192
            ProductType.PROJECTOR -> projectorSpec?.resolution?.pixelsWide ?: 1920
            else -> product.pixelsWide
        }

    val pixelsTall: Int
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.pixelsTall ?: 192
            ProductType.PROJECTOR -> projectorSpec?.resolution?.pixelsTall ?: 1080
            else -> product.pixelsTall
        }

    val panelAspect: Double
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.panelAspect ?: 1.0
            ProductType.PROJECTOR -> {
                val spec = projectorSpec ?: ProjectorSpec()
                val w = spec.resolution.pixelsWide.toDouble()
                val h = spec.resolution.pixelsTall.toDouble()
                // Height over width. Example: 1080 / 1920 = 0.5625.
                if (w > 0.0) h / w else 1.0
            }
            else -> product.panelAspect
        }

    val panelWidthMM: Double
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.panelWidthMM ?: 500.0
            ProductType.PROJECTOR -> 0.0 // Projectors don't have physical panel size
            else -> product.panelWidthMM
        }

    val panelHeightMM: Double
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.panelHeightMM ?: 500.0
            ProductType.PROJECTOR -> 0.0
            else -> product.panelHeightMM
        }

    /**
     * 304.8 mm per foot.
     */
    val panelWidthFt: Double get() = panelWidthMM / 304.8
    val panelHeightFt: Double get() = panelHeightMM / 304.8
    val panelWidthM: Double get() = panelWidthMM / 1000.0
    val panelHeightM: Double get() = panelHeightMM / 1000.0

    val wattsPerPanel: Double
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.wattsPerPanel ?: 0.0
            ProductType.PROJECTOR -> 0.0
            else -> product.wattsPerPanel
        }

    val weightPerFullTile: Double
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.weightLbs ?: 0.0
            ProductType.PROJECTOR -> 0.0
            else -> product.weightPerFullTile
        }

    val weightPerHalfTile: Double
        get() = when (product) {
            ProductType.CUSTOM, ProductType.PROJECTOR -> 0.0
            else -> product.weightPerHalfTile
        }

    val maxNits: Int
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.maxNits ?: 0
            ProductType.PROJECTOR -> 0
            else -> product.maxNits
        }

    val productShortName: String
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.displayName ?: "Custom"
            ProductType.PROJECTOR -> {
                val spec = projectorSpec
                val resName = spec?.resolution?.shortName ?: "HD"
                "$resName Proj"
            }
            else -> product.shortName
        }

    val productDisplayName: String
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.displayName ?: "Custom Product"
            ProductType.PROJECTOR -> {
                val spec = projectorSpec
                "Projector (${spec?.resolution?.rawValue ?: "HD (1920×1080)"})"
            }
            else -> product.rawValue
        }

    val productPixelDescription: String
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.pixelDescription ?: ""
            ProductType.PROJECTOR -> {
                val spec = projectorSpec ?: ProjectorSpec()
                "${spec.resolution.pixelsWide}×${spec.resolution.pixelsTall}px/projector"
            }
            else -> product.pixelDescription
        }

    /** Returns a formatted size string for the current product. */
    fun productSizeString(useMetric: Boolean): String {
        return when (product) {
            ProductType.CUSTOM -> customSpec?.sizeString(useMetric) ?: "Custom"
            ProductType.PROJECTOR -> {
                val spec = projectorSpec
                spec?.resolution?.rawValue ?: "HD (1920×1080)"
            }
            else -> product.panelSizeString(useMetric)
        }
    }

    val supportsCornerTiles: Boolean
        get() = product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF

    /**
     * Stored selections are kept when the product changes but are ignored unless the product
     * supports them and the wall is non-empty.
     */
    val activeCornerTiles: Set<CornerPosition>
        get() = if (supportsCornerTiles && !isEmpty) cornerTiles else emptySet()

    val supportsTriangleTiles: Boolean
        get() = product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF

    val activeTriangleTiles: Set<TrianglePosition>
        get() = if (supportsTriangleTiles && !isEmpty) triangleTiles else emptySet()

    val supportsBigTriangleTiles: Boolean
        get() = product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF

    val activeBigTriangleTiles: Set<BigTrianglePosition>
        get() = if (supportsBigTriangleTiles && !isEmpty) bigTriangleTiles else emptySet()

    val isEmpty: Boolean get() = widthPanels == 0 || heightRows == 0

    val halfRowCount: Int
        get() {
            return (if (hasFirstHalfRow) 1 else 0) + (if (hasLastHalfRow) 1 else 0)
        }

    /**
     * Clamped so half rows on a one-row wall cannot make the count negative.
     */
    val fullRows: Int get() = maxOf(0, heightRows - halfRowCount)

    val hasHalfRow: Boolean get() = halfRowCount > 0

    val fullTileCount: Int get() = widthPanels * fullRows

    val halfTileCount: Int
        get() = if (product.halfHeightProduct != null) widthPanels * halfRowCount else 0

    val totalPanelCount: Int get() = fullTileCount + halfTileCount

    val pixelWidth: Int
        get() {
            if (isEmpty) return 0
            if (isProjector) {
                val spec = projectorSpec ?: ProjectorSpec()
                // Same seam rule as the width ratio: 3 × 1920 − 2 × 200 = 5360 px.
                return widthPanels * spec.resolution.pixelsWide - (maxOf(0, widthPanels - 1) * spec.blendOverlapPx)
            }
            return widthPanels * pixelsWide
        }

    val pixelHeight: Int
        get() {
            if (isProjector) {
                if (heightRows <= 0) return 0
                val spec = projectorSpec ?: ProjectorSpec()
                return heightRows * spec.resolution.pixelsTall - (maxOf(0, heightRows - 1) * spec.blendOverlapVerticalPx)
            }
            // Integer halving drops the remainder when pixelsTall is odd.
            val halfH = pixelsTall / 2
            return fullRows * pixelsTall + halfRowCount * halfH
        }

    val totalPixels: Int
        get() {
            if (isEmpty) return 0
            if (isProjector) {
                return pixelWidth * pixelHeight
            }
            val halfPixels = pixelsWide * (pixelsTall / 2)
            val fullPixels = pixelsWide * pixelsTall
            // Sums pixels panel by panel, so the crop is honoured and half-height panels count
            // half. A column or row outside the crop contributes 0.
            return (0 until widthPanels).sumOf { col ->
                if (!isColumnWithinCanvas(col)) 0
                else (0 until heightRows).sumOf { row ->
                    if (!isVisualRowWithinCanvas(row, col)) 0
                    else if (isHalfHeightPanel(row, col)) halfPixels
                    else fullPixels
                }
            }
        }

    val resolution: String
        get() = if (isEmpty) "" else "${pixelWidth}×${pixelHeight}"

    // ── Canvas crop / split helpers ──────────────────────────────────────────

    /**
     * Returns false when the entire logical column falls outside the manual canvas
     * horizontal crop range.
     */
    fun isColumnWithinCanvas(col: Int): Boolean {
        // With no width and a zero X offset there is no horizontal crop, so every column passes.
        // An offset alone still crops, running from the offset to the right edge of the wall.
        if (manualCanvasWidth == null && manualCanvasOffsetX == 0) return true
        val colStartPx = col * pixelsWide
        val colEndPx = colStartPx + pixelsWide
        val canvasCropStart = manualCanvasOffsetX
        val canvasCropEnd = canvasCropStart + (manualCanvasWidth ?: (pixelWidth - manualCanvasOffsetX))
        // Half-open overlap test. Example with 192 px columns, offset 200 and width 400: the crop
        // spans 200..600, so column 0 (0..192) fails, columns 1–3 pass, and column 4 (768..)
        // fails.
        return colStartPx < canvasCropEnd && colEndPx > canvasCropStart
    }

    /**
     * Pixel height of a single visual row for panel at [col].
     */
    fun visualRowPixelHeight(visualRow: Int, col: Int): Int = when {
        // Companion rows, and visual rows with no logical row, are half a panel tall.
        isCompanionRow(visualRow, col) -> pixelsTall / 2
        else -> {
            val l = logicalRow(visualRow, col)
            if (l != null) {
                if (isHalfHeightPanel(l, col)) pixelsTall / 2 else pixelsTall
            } else {
                pixelsTall / 2
            }
        }
    }

    /**
     * Returns false when a visual row falls outside the vertical crop region.
     * All rows pass when no vertical crop is set; otherwise rows whose pixel
     * span overlaps the crop region return true, including rows that straddle
     * a crop boundary.
     */
    fun isVisualRowWithinCanvas(visualRow: Int, col: Int = 0): Boolean {
        // Each call adds up the heights of every visual row above this one, so the cost grows with
        // the row index.
        if (manualCanvasHeight == null && manualCanvasOffsetY == 0) return true
        var visualY = 0
        for (r in 0 until visualRow) {
            visualY += visualRowPixelHeight(r, col)
        }
        val rowHeight = visualRowPixelHeight(visualRow, col)
        val canvasCropStart = manualCanvasOffsetY
        val canvasCropEnd = canvasCropStart + (manualCanvasHeight ?: (pixelHeight - manualCanvasOffsetY))
        // A row that only partly overlaps the crop still passes, so it counts in full toward
        // totalPixels.
        return visualY < canvasCropEnd && visualY + rowHeight > canvasCropStart
    }

    /**
     * Number of screen columns that fall within the manual canvas crop.
     * Equal to [widthPanels] when no horizontal crop is active.
     */
    fun getCanvasWidthPanels(): Int {
        if (manualCanvasWidth == null) return widthPanels
        return (0 until widthPanels).count { isColumnWithinCanvas(it) }
    }

    /**
     * Returns the effective total image width in pixels for the canvas area.
     */
    fun getEffectiveCanvasWidth(): Int {
        // A manual width takes priority over any split. Split rows are checked before split
        // columns, so when both are set only the row split applies.
        manualCanvasWidth?.let { return it }
        if (canvasSplitRows > 1) {
            // The wall's columns are dealt across the rows. Example: 10 panels in 3 rows take
            // ceil(10/3) = 4 panels, so 768 px at 192 px each.
            val panelsPerCanvas = Math.ceil(widthPanels.toDouble() / canvasSplitRows).toInt()
            return panelsPerCanvas * pixelsWide
        }
        if (canvasSplitCols > 1) {
            // Split columns place full-width copies side by side with a gap between each pair.
            return pixelWidth * canvasSplitCols + canvasColSpacingX * maxOf(0, canvasSplitCols - 1)
        }
        return pixelWidth
    }

    /**
     * Returns the effective total image height in pixels for the canvas area.
     * Accounts for canvas splits and manual crop.
     */
    fun getEffectiveCanvasHeight(): Int {
        manualCanvasHeight?.let { return it }
        if (canvasSplitRows > 1) {
            // Pairs with the row split in the width: 2 rows of 192 px (384 px) in 3 split rows
            // with 20 px spacing give 384 × 3 + 20 × 2 = 1192.
            return pixelHeight * canvasSplitRows + canvasRowSpacingY * maxOf(0, canvasSplitRows - 1)
        }
        if (canvasSplitCols > 1) {
            // Rows are divided across the columns, rounded down but never below one. Half rows are
            // ignored here: 6 rows in 2 columns give 3 × pixelsTall.
            return Math.max(1, heightRows / canvasSplitCols) * pixelsTall
        }
        return pixelHeight
    }

}
