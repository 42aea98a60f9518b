package com.lorlanix.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.UUID

// ============================================================================
// MARK: - ScreenWall
// ============================================================================

@Serializable
data class ScreenWall(
    @SerialName("id") @Contextual var id: UUID,
    @SerialName("name") var name: String,
    @SerialName("groupName") var groupName: String,
    @SerialName("widthPanels") var widthPanels: Int,
    @SerialName("heightRows") var heightRows: Int,
    @SerialName("firstRowHalf") var firstRowHalf: Boolean,
    @SerialName("lastRowHalf") var lastRowHalf: Boolean,
    @SerialName("product") var product: ProductType,
    @SerialName("processorType") var processorType: ProcessorType,
    @SerialName("processorGroupID") @Contextual var processorGroupID: UUID?,
    @SerialName("subgroupID") @Contextual var subgroupID: UUID?,
    @SerialName("processorPoolID") @Contextual var processorPoolID: UUID?,
    @SerialName("frequency") var frequency: Frequency,
    @SerialName("bitDepth") var bitDepth: BitDepth,
    @SerialName("portFormula") var portFormula: PortFormula,
    @SerialName("heliosSwitchMode") var heliosSwitchMode: HeliosSwitchMode,
    @SerialName("heliosRedundancyMode") var heliosRedundancyMode: HeliosRedundancyMode,
    @SerialName("wiringRoutingMode") var wiringRoutingMode: WiringRoutingMode,
    @SerialName("powerWiringRoutingMode") var powerWiringRoutingMode: WiringRoutingMode,
    @SerialName("powerWattFormula") var powerWattFormula: PowerWattFormula,
    @SerialName("roundedCorners") var roundedCorners: Boolean,
    @SerialName("selectedSpecialFixtures") var selectedSpecialFixtures: List<String>,
    @SerialName("cornerTiles") var cornerTiles: Set<CornerPosition>,
    @SerialName("triangleTiles") var triangleTiles: Set<TrianglePosition>,
    @SerialName("bigTriangleTiles") var bigTriangleTiles: Set<BigTrianglePosition>,
    @SerialName("customSpec") var customSpec: CustomProduct?,
    @SerialName("projectorSpec") var projectorSpec: ProjectorSpec?,
    @SerialName("redundancy") var redundancy: Boolean = false,
    @SerialName("processorRedundancy") var processorRedundancy: Boolean = false,
    @SerialName("brightnessPercent") var brightnessPercent: Double = 1.0,
    @SerialName("rigging") var rigging: RiggingMethod = RiggingMethod.lateralSplice,
    @SerialName("colorIndex") var colorIndex: Int,
    @SerialName("groupMirrorMode") var groupMirrorMode: Boolean,
    @SerialName("groupUnifiedMode") var groupUnifiedMode: Boolean,
    @SerialName("groupPanelCol") var groupPanelCol: Int,
    @SerialName("groupPanelRow") var groupPanelRow: Int,
    @SerialName("groupCanvasY") var groupCanvasY: Int,
    @SerialName("canvasSplitCol") var canvasSplitCol: Int?,
    @SerialName("canvasSplitOffsetX") var canvasSplitOffsetX: Int = 0,
    @SerialName("canvasSplitOffsetY") var canvasSplitOffsetY: Int = 0,
    @SerialName("groupSplitPx") var groupSplitPx: Int? = null,
    @SerialName("canvasRemapContentMode") var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.oneTextureMultipleZones,
    @SerialName("canvasSplitRows") var canvasSplitRows: Int = 1,
    @SerialName("canvasRowSpacingY") var canvasRowSpacingY: Int = 0,
    @SerialName("canvasSplitCols") var canvasSplitCols: Int = 1,
    @SerialName("canvasColSpacingX") var canvasColSpacingX: Int = 0,
    @SerialName("extraProcessors") var extraProcessors: Int = 0,
    @SerialName("screenPowerStandard") var screenPowerStandard: PowerStandard? = null,
    @SerialName("manualCanvasWidth") var manualCanvasWidth: Int?,
    @SerialName("manualCanvasHeight") var manualCanvasHeight: Int?,
    @SerialName("manualCanvasOffsetX") var manualCanvasOffsetX: Int = 0,
    @SerialName("manualCanvasOffsetY") var manualCanvasOffsetY: Int = 0,
    @SerialName("signalWiring") var signalWiring: SignalWiringData?,
    @SerialName("powerWiring") var powerWiring: PowerWiringData?,
    @SerialName("pillOffsetFX") var pillOffsetFX: Double = 0.0,
    @SerialName("pillOffsetFY") var pillOffsetFY: Double = 0.775,
    @SerialName("logoOffsetFX") var logoOffsetFX: Double = 0.0,
    @SerialName("logoOffsetFY") var logoOffsetFY: Double = 0.451,
    @SerialName("smpteOffsetFX") var smpteOffsetFX: Double = 0.0,
    @SerialName("smpteOffsetFY") var smpteOffsetFY: Double = 0.622
) {

    // Starts a fresh wall with a random id and "Group A". The processor is picked from the
    // product's hardware family. The layout offsets match the primary constructor's defaults.
    constructor(name: String, widthPanels: Int, heightRows: Int, product: ProductType) : this(
        id = UUID.randomUUID(), name = name, groupName = "Group A", widthPanels = widthPanels,
        heightRows = heightRows, firstRowHalf = false, lastRowHalf = false, product = product,
        processorType = if (product.isInfinityHardware) ProcessorType.infinity else ProcessorType.fusion,
        processorGroupID = null, subgroupID = null, processorPoolID = null,
        frequency = Frequency.hz60, bitDepth = BitDepth.bit10,
        portFormula = PortFormula.auto, heliosSwitchMode = HeliosSwitchMode.sx24,
        heliosRedundancyMode = HeliosRedundancyMode.nonRedundant,
        wiringRoutingMode = WiringRoutingMode.mainFirst,
        powerWiringRoutingMode = WiringRoutingMode.mainFirst,
        powerWattFormula = PowerWattFormula.max,
        roundedCorners = false, selectedSpecialFixtures = emptyList(), cornerTiles = emptySet(),
        triangleTiles = emptySet(), bigTriangleTiles = emptySet(), customSpec = null,
        projectorSpec = null, redundancy = false, processorRedundancy = false,
        brightnessPercent = 1.0, rigging = RiggingMethod.lateralSplice, colorIndex = 0,
        groupMirrorMode = false, groupUnifiedMode = false, groupPanelCol = 0,
        groupPanelRow = 0, groupCanvasY = 0, canvasSplitCol = null,
        canvasSplitOffsetX = 0, canvasSplitOffsetY = 0, groupSplitPx = null,
        canvasRemapContentMode = CanvasRemapContentMode.oneTextureMultipleZones,
        canvasSplitRows = 1, canvasRowSpacingY = 0, canvasSplitCols = 1, canvasColSpacingX = 0,
        extraProcessors = 0, screenPowerStandard = null,
        manualCanvasWidth = null, manualCanvasHeight = null,
        manualCanvasOffsetX = 0, manualCanvasOffsetY = 0,
        signalWiring = null, powerWiring = null,
        pillOffsetFX = 0.0, pillOffsetFY = 0.775, logoOffsetFX = 0.0, logoOffsetFY = 0.451,
        smpteOffsetFX = 0.0, smpteOffsetFY = 0.622
    )

    // A manual canvas width overrides the computed one; otherwise 200 px per panel across 12
    // panels gives 2400.
    fun displayWidth(effectiveWidthPanels: Int, manualCanvasWidth: Int?): Int =
        manualCanvasWidth ?: (product.resolutionWidth * effectiveWidthPanels)
    // Same rule vertically: a manual height wins over per-row resolution times rows.
    fun displayHeight(effectiveHeightRows: Int, manualCanvasHeight: Int?): Int =
        manualCanvasHeight ?: (product.resolutionHeight * effectiveHeightRows)

    val isHelios: Boolean get() = product.isHelios
    val isSideCarprod: Boolean get() = product.isSideCar
    val isKrakenRadarProd: Boolean get() = product.isKrakenRadar
    val isRadarCore: Boolean get() = product.isRadarCore
    val isInfinityProduct: Boolean get() = product.isInfinityHardware

    // Auto defers to the product's own preferred multiplier; the fixed formulas give 1, 2 or 4.
    val portFormulaMultiplier: Int get() = when (portFormula) {
        PortFormula.auto -> product.optimalPortFormula
        PortFormula.single -> 1
        PortFormula.twin -> 2
        PortFormula.quad -> 4
    }

    // Every panel in every row gets one circuit per port multiplier: 10 panels by 4 rows at twin
    // gives 80.
    fun powerCircuits(effectiveWidthPanels: Int, effectiveHeightRows: Int): Int =
        effectiveWidthPanels * effectiveHeightRows * portFormulaMultiplier
    // Ceiling division by portFormula.rawValue: 10 panels with a raw value of 4 give 3. The row
    // count is ignored, and rawValue must be nonzero.
    fun phases(effectiveWidthPanels: Int, @Suppress("UNUSED_PARAMETER") effectiveHeightRows: Int): Int =
        (effectiveWidthPanels + portFormula.rawValue - 1) / portFormula.rawValue

    fun totalRedundantMirroredCircuits(effectiveWidthPanels: Int, effectiveHeightRows: Int): Int {
        // A single-row wall with a half border row has no band to copy; otherwise each
        // redundancy level adds one more copy of the border band.
        val borderBoth = firstRowHalf || lastRowHalf
        val band = if (heightRows == 1 && borderBoth) 0 else product.borderRows
        // One main copy plus the border band repeated once more per redundancy level: band 1 with
        // 2 levels gives 4 bands.
        val bands = 1 + band + (band * heliosRedundancyMode.levels)
        val base = powerCircuits(effectiveWidthPanels, effectiveHeightRows)
        return when {
            // Full redundancy takes precedence over the band count and simply doubles the
            // circuits.
            redundancy -> 2 * base
            // Integer division runs before the multiply, so a remainder is dropped: base 81 with
            // band 1 and bands 4 gives 4 * 40 = 160.
            bands > 1 -> bands * (base / (1 + band))
            else -> base
        }
    }

    val canvasRemapActiveAtCapacity: Boolean get() {
        // With no split in either direction the remap never counts as active.
        if (canvasSplitCols <= 1 && canvasSplitRows <= 1) return false
        // Without an explicit split column the anchor falls on the middle column index (5 columns
        // give 2); negative values clamp to 0.
        val anchorX = maxOf(0, canvasSplitCol ?: (canvasSplitCols / 2))
        val sh = displayHeight(effectiveHeightRows, manualCanvasHeight)
        // Both checks force-unwrap groupSplitPx, so it must be set whenever the canvas is split; a
        // null throws here.
        if (canvasSplitRows <= 1) return anchorX > groupSplitPx!!
        return groupCanvasY > groupSplitPx!! || sh > groupSplitPx!!
    }
    val canvasRemapCanvasBoundsHTop: Int get() {
        val sh = displayHeight(effectiveHeightRows, manualCanvasHeight)
        // Without a row split the bound is the full display height; with one, groupSplitPx must be
        // non-null or this throws.
        return if (canvasSplitRows <= 1) sh else groupSplitPx!!
    }

    val canvasRemapPixelN: Int get() {
        if (canvasSplitRows <= 1) {
            val w = displayWidth(effectiveWidthPanels, manualCanvasWidth)
            // No column split or an empty canvas yields a count of 1, never 0.
            if (canvasSplitCols <= 1 || w <= 0) return 1
            val anchor = canvasSplitCol ?: (canvasSplitCols / 2)
            // The count is one past the span's right value, so a span ending at 1919 gives 1920.
            return productionSpan(w.toDouble(), anchor.toDouble(), canvasSplitCols, canvasColSpacingX).right + 1
        }
        // With a row split the count is one past the top bound.
        return canvasRemapCanvasBoundsHTop + 1
    }
}
