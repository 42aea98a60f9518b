package com.lorlanix.models

import kotlin.math.ceil
import kotlin.math.max
import kotlinx.serialization.Serializable

@Serializable
data class ScreenWall(
    var widthPanels: Int = 0,
    var heightRows: Int = 0,
    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,
    var product: ProductType = ProductType.INFINIUS_65,
    var processorType: ProcessorType = ProcessorType.HD_CVT,
    var frequency: Frequency = Frequency.FPS_50,
    var bitDepth: BitDepth = BitDepth.BIT_10,
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.BLACKTRANS,
    var cornerTiles: Set<CornerPosition> = emptySet(),
    var triangleTiles: Set<TrianglePosition> = emptySet(),
    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),
    var customSpec: CustomProduct? = null,
    var catalogSpecOverride: CustomProduct? = null,
    var projectorSpec: ProjectorSpec? = null,
    var redundancy: Boolean = true,
    var brightnessPercent: Double = 100.0,
    var canvasSplitRows: Int = 1,
    var canvasRowSpacingY: Int = 0,
    var canvasSplitCols: Int = 1,
    var canvasColSpacingX: Int = 0,
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,
) {
    /**
     * A catalog override applies only when its maxNits is positive.
     */
    val maxNits: Int get() = when (product) { ProductType.CUSTOM -> customSpec?.maxNits ?: 0; ProductType.PROJECTOR -> 0; else -> catalogSpecOverride?.maxNits?.takeIf { it > 0 } ?: product.maxNits }

    val productShortName: String
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.shortDisplayName ?: "Custom"
            ProductType.PROJECTOR -> "${projectorSpec?.resolution?.shortName ?: "HD"} Proj"
            else -> product.shortName
        }

    val productDisplayName: String
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.displayName ?: "Custom Product"
            ProductType.PROJECTOR -> "Projector (${projectorSpec?.resolution?.rawValue ?: "HD (1920×1080)"})"
            else -> product.rawValue
        }

    val productPixelDescription: String
        get() = when (product) {
            ProductType.CUSTOM -> customSpec?.pixelDescription ?: ""
            ProductType.PROJECTOR -> { val spec = projectorSpec ?: ProjectorSpec(); "${spec.resolution.pixelsWide}×${spec.resolution.pixelsTall}px/projector" }
            else -> product.pixelDescription
        }

    fun productSizeString(useMetric: Boolean): String = when (product) {
        ProductType.CUSTOM -> customSpec?.sizeString(useMetric) ?: "Custom"
        ProductType.PROJECTOR -> projectorSpec?.resolution?.rawValue ?: "HD (1920×1080)"
        else -> product.panelSizeString(useMetric)
    }

    val supportsCornerTiles: Boolean get() = product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF
    /**
     * The stored set is kept when the product changes but is only reported for Graphite products
     * on a non-empty wall.
     */
    val activeCornerTiles: Set<CornerPosition> get() = if (supportsCornerTiles && !isEmpty) cornerTiles else emptySet()
    val supportsTriangleTiles: Boolean get() = product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF
    val activeTriangleTiles: Set<TrianglePosition> get() = if (supportsTriangleTiles && !isEmpty) triangleTiles else emptySet()
    val supportsBigTriangleTiles: Boolean get() = product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF
    val activeBigTriangleTiles: Set<BigTrianglePosition> get() = if (supportsBigTriangleTiles && !isEmpty) bigTriangleTiles else emptySet()

    val isEmpty: Boolean get() = widthPanels == 0 || heightRows == 0

    val halfRowCount: Int get() = (if (hasFirstHalfRow) 1 else 0) + (if (hasLastHalfRow) 1 else 0)
    val fullRows: Int get() = max(0, heightRows - halfRowCount)
    val hasHalfRow: Boolean get() = halfRowCount > 0

    val fullTileCount: Int get() = widthPanels * fullRows
    /**
     * If the product has no half-height variant, half rows add no tiles at all.
     */
    val halfTileCount: Int get() = if (product.halfHeightProduct != null) widthPanels * halfRowCount else 0
    val totalPanelCount: Int get() = fullTileCount + halfTileCount

    val pixelWidth: Int get() {
        if (isEmpty) return 0
        // Overlap is subtracted once per seam between projectors, so 3 projectors 1920 wide with
        // 200 px blend give 5760 - 400 = 5360.
        if (product == ProductType.PROJECTOR) { val spec = projectorSpec ?: ProjectorSpec(); return widthPanels * spec.resolution.pixelsWide - (max(0, widthPanels - 1) * spec.blendOverlapPx) }
        return widthPanels * pixelsWide
    }

    /**
     * Projector rows subtract the vertical blend once per seam, so 2 rows of 1080 with 100 px
     * overlap give 2060. LED half rows add half of pixelsTall, rounded down.
     */
    val pixelHeight: Int get() = if (product == ProductType.PROJECTOR) { if (heightRows <= 0) 0 else { val spec = projectorSpec ?: ProjectorSpec(); heightRows * spec.resolution.pixelsTall - (max(0, heightRows - 1) * spec.blendOverlapVerticalPx) } } else fullRows * pixelsTall + halfRowCount * (pixelsTall / 2)

    val totalPixels: Int get() {
        if (isEmpty) return 0
        if (product == ProductType.PROJECTOR) return pixelWidth * pixelHeight
        val halfPx = pixelsWide * (pixelsTall / 2)
        val fullPx = pixelsWide * pixelsTall
        var total = 0
        // Only panels overlapping the manual canvas are counted, and half-height panels count half
        // their pixels.
        for (col in 0 until widthPanels) { if (!isColumnWithinCanvas(col)) continue; for (row in 0 until heightRows) { if (isVisualRowWithinCanvas(row, col)) total += if (isHalfHeightPanel(row, col)) halfPx else fullPx } }
        return total
    }

    val resolution: String get() = if (isEmpty) "" else "${pixelWidth}×${pixelHeight}"

    fun isColumnWithinCanvas(col: Int): Boolean {
        if (manualCanvasWidth == null && manualCanvasOffsetX == 0) return true
        val x1 = col * pixelsWide; val x2 = x1 + pixelsWide
        // Without a manual width, the canvas runs from the offset to the wall's right edge.
        val cx1 = manualCanvasOffsetX; val cx2 = cx1 + (manualCanvasWidth ?: (pixelWidth - manualCanvasOffsetX))
        // A column that only partly overlaps the canvas still counts as inside.
        return x1 < cx2 && x2 > cx1
    }

    /**
     * Companion rows, and rows with no logical row, count as half height.
     */
    fun visualRowPixelHeight(visualRow: Int, col: Int): Int = if (isCompanionRow(visualRow, col)) pixelsTall / 2 else logicalRow(visualRow, col)?.let { if (isHalfHeightPanel(it, col)) pixelsTall / 2 else pixelsTall } ?: (pixelsTall / 2)

    fun isVisualRowWithinCanvas(visualRow: Int, col: Int = 0): Boolean {
        if (manualCanvasHeight == null && manualCanvasOffsetY == 0) return true
        // The row's top is the sum of the heights of the rows above it in this column, so each
        // call is linear in the row index.
        val y = (0 until visualRow).sumOf { visualRowPixelHeight(it, col) }
        val rowH = visualRowPixelHeight(visualRow, col)
        val cy1 = manualCanvasOffsetY; val cy2 = cy1 + (manualCanvasHeight ?: (pixelHeight - manualCanvasOffsetY))
        return y < cy2 && y + rowH > cy1
    }

    val canvasWidthPanels: Int get() { if (manualCanvasWidth == null) return widthPanels; return (0 until widthPanels).count { isColumnWithinCanvas(it) } }

    /**
     * A manual width wins. Otherwise split rows take precedence over split columns. For example,
     * 10 panels split over 3 rows give ceil(10/3) = 4 panels of width.
     */
    val effectiveCanvasWidth: Int get() = manualCanvasWidth ?: if (canvasSplitRows > 1) ceil(widthPanels.toDouble() / canvasSplitRows).toInt() * pixelsWide else if (canvasSplitCols > 1) pixelWidth * canvasSplitCols + canvasColSpacingX * max(0, canvasSplitCols - 1) else pixelWidth
    /**
     * Split columns divide the rows between them but never go below one row of height.
     */
    val effectiveCanvasHeight: Int get() { manualCanvasHeight?.let { return it }; if (canvasSplitRows > 1) return pixelHeight * canvasSplitRows + canvasRowSpacingY * max(0, canvasSplitRows - 1); if (canvasSplitCols > 1) return max(1, heightRows / canvasSplitCols) * pixelsTall; return pixelHeight }
    val canvasLogicalRowStats: CanvasLogicalRowStats get() {
        if (manualCanvasHeight == null && manualCanvasOffsetY == 0) return CanvasLogicalRowStats(fullRows, halfRowCount, pixelHeight)
        // Without a manual height the canvas is unbounded below the offset
        val cy1 = manualCanvasOffsetY; val cy2 = manualCanvasHeight?.let { cy1 + it } ?: Int.MAX_VALUE
        var y = 0; var full = 0; var half = 0; var px = 0
        // Half rows are judged from column 0 only. px keeps the overlapped area, so rows cut by
        // the canvas edge add only their visible part.
        for (row in 0 until heightRows) { val isHalf = isHalfHeightPanel(row, 0); val rh = if (isHalf) pixelsTall / 2 else pixelsTall; val ry2 = y + rh; if (y < cy2 && ry2 > cy1) { val overlapH = minOf(ry2, cy2) - maxOf(y, cy1); px += overlapH * pixelsWide; if (isHalf) half++ else full++ }; y += rh }
        // max(1, …) avoids dividing by zero when pixelsWide is 0.
        return CanvasLogicalRowStats(full, half, px / max(1, pixelsWide))
    }

    val dimensionsFt: String get() = if (isEmpty) "" else "${(widthPanels * panelWidthFt).rounded1}w × ${(heightPanels * panelHeightFt).rounded1}h (ft)"
    val dimensionsM: String get() = if (isEmpty) "" else "${(widthPanels * panelWidthM).rounded1}w × ${(heightPanels * panelHeightM).rounded1}h (m)"
    fun dimensions(useMetric: Boolean): String = if (isProjector) "$widthPanels × $heightRows projectors" else if (useMetric) dimensionsM else dimensionsFt

    // Corner tiles draw 100 W on half rows and 260 W on full rows
    private val cornerTilePowerDelta: Double get() { val corners = activeCornerTiles; if (corners.isEmpty()) return 0.0; return corners.sumOf { if (product == ProductType.GRAPHITE_HALF) 100.0 - wattsPerPanel else if (if (it.isTop) firstRowHalf else lastRowHalf) 100.0 - wattsPerPanel else 260.0 - wattsPerPanel } }
    /**
     * On a full row, the corner replaces a full tile and adds back a half tile. On a half row, it
     * replaces a half tile.
     */
    private val cornerTileWeightDelta: Double get() { val corners = activeCornerTiles; if (corners.isEmpty()) return 0.0; val cornerLbs = 15.873120000000002; return corners.sumOf { if (product == ProductType.GRAPHITE) { val onHalfRow = if (it.isTop) firstRowHalf else lastRowHalf; if (onHalfRow) cornerLbs - weightPerHalfTile else cornerLbs + weightPerHalfTile - weightPerFullTile } else cornerLbs - weightPerFullTile } }

    private val ledPanelWatts: Double? get() {
        if (isEmpty) return null
        // Half tiles use the half-height product's wattage. The corner delta is added in every
        // branch.
        return product.halfHeightProduct?.let { half -> if (halfTileCount > 0) fullTileCount * wattsPerPanel + halfTileCount * half.wattsPerPanel + cornerTilePowerDelta else totalPanelCount * wattsPerPanel + cornerTilePowerDelta } ?: totalPanelCount * wattsPerPanel + cornerTilePowerDelta
    }
    val powerWatts: Double? get() = ledPanelWatts?.plus(cvtBoxWatts)
    /**
     * Brightness scales only the panel watts. CVT box watts stay fixed.
     */
    val adjustedPowerWatts: Double? get() = ledPanelWatts?.times(brightnessPercent / 100.0)?.plus(cvtBoxWatts)

    private val tileWeightLbs: Double get() {
        // Half tiles are weighed by the half-height product's per-tile weight.
        val base = product.halfHeightProduct?.let { half -> fullTileCount * weightPerFullTile + halfTileCount * half.weightPerFullTile } ?: totalPanelCount * weightPerFullTile
        return base + cornerTileWeightDelta
    }
    val panelWeightLbs: Double get() = tileWeightLbs

    private val signalPowerWeightLbs: Double get() {
        if (isEmpty || isProjector) return 0.0
        val kgToLbs = 2.2046
        var weight = 0.0
        xdBoxesNeeded?.let { xd -> val kgPerBox = if (processorType.usesQDSBoxes) 3.5 else 4.7; weight += xd * kgPerBox * kgToLbs }
        // One unit is counted per two ports, so 5 ports give 3 units, and the count is doubled
        // with redundancy.
        portsNeeded?.let { ceil(it / 2.0).also { c -> weight += c * 1.0 * kgToLbs; if (redundancy) weight += c * 1.0 * kgToLbs } }
        val gpTileCount = if (product == ProductType.GRAPHITE || product == ProductType.GRAPHITE_HALF) totalPanelCount else 0
        weight += gpTileCount * 0.1 * kgToLbs
        weight += gpTileCount * 0.15 * kgToLbs
        // Integer division means a wall narrower than 12 panels adds no socapex weight.
        val socapexQty = (widthPanels / 2) / 6; weight += socapexQty * 6.8 * kgToLbs; weight += socapexQty * 27.0 * kgToLbs
        weight += cvtBoxWeightLbs
        return weight
    }
    val processingWeightLbs: Double get() {
        if (isEmpty || isProjector) return 0.0
        if (mxUsesCvt) return cvtBoxWeightLbs
        if (!processorType.usesDistributionBoxes) return 0.0
        return xdBoxesNeeded?.let { xd -> val kgPerBox = if (processorType.usesQDSBoxes) 3.5 else 4.7; xd * kgPerBox * 2.2046 } ?: 0.0
    }
    /**
     * Processing weight is part of the signal/power weight, so it is removed here, and the result
     * is floored at zero.
     */
    val cableWeightLbs: Double get() = maxOf(0.0, signalPowerWeightLbs - processingWeightLbs)
    val weightLbs: Double? get() = if (isEmpty) null else (tileWeightLbs + signalPowerWeightLbs).ceiledTo(2)

    val maxPixelsPerPort: Int get() {
        // Order matters here. Helios, COEX and fixed caps each return before the formula is
        // reached.
        if (processorType == ProcessorType.MEGAPIXEL_HELIOS) return ProcessorType.heliosPixelsPerPort(frequency.hz, bitDepth.bits, heliosSwitchMode)
        if (processorType.isCoex) return mxMaxPixelsPerPort
        processorType.fixedMaxPixelsPerPort?.let { return it }
        val ullDivisor = if (bitDepth.isULL) 2 else 1
        // Pixels per port come from a fixed budget divided by frame rate times bit depth. For
        // example, at 50 Hz and 10 bits that is 252000000 / 500 = 504000 pixels, and 252000 when
        // the bit depth is ULL. The integer divisions truncate.
        return 252000000 / (frequency.hz * bitDepth.bits) / ullDivisor
    }

}
