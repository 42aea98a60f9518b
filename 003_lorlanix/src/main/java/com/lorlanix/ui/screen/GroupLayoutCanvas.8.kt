package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ScreenWall
import kotlin.math.min

// ── State delegate accessors ─────────────────────────────────────────────────

// ── Pill position ────────────────────────────────────────────────────────────
private fun setPillCommittedFX(delegate: MutableState<Double>, v: Double) { delegate.value = v }
private fun getPillCommittedFY(delegate: MutableState<Double>): Double = delegate.value
private fun setPillCommittedFY(delegate: MutableState<Double>, v: Double) { delegate.value = v }
// ── Pill drag delta ──────────────────────────────────────────────────────────
private fun getPillDeltaX(delegate: MutableState<Float>): Float = delegate.value
private fun setPillDeltaX(delegate: MutableState<Float>, v: Float)    { delegate.value = v }
private fun getPillDeltaY(delegate: MutableState<Float>): Float = delegate.value
private fun setPillDeltaY(delegate: MutableState<Float>, v: Float)    { delegate.value = v }
// ── Scale values (Double) ─────────────────────────────────────────────────────
private fun getLogoCommittedScale(delegate: MutableState<Double>): Double = delegate.value
private fun setLogoCommittedScale(delegate: MutableState<Double>, v: Double)  { delegate.value = v }
private fun getSmpteCommittedScale(delegate: MutableState<Double>): Double = delegate.value
private fun setSmpteCommittedScale(delegate: MutableState<Double>, v: Double) { delegate.value = v }
private fun getPillCommittedScale(delegate: MutableState<Double>): Double = delegate.value
private fun setPillCommittedScale(delegate: MutableState<Double>, v: Double)  { delegate.value = v }
// ── Scale gesture deltas (Float) ──────────────────────────────────────────────
private fun getLogoScaleDelta(delegate: MutableState<Float>): Float = delegate.value
private fun setLogoScaleDelta(delegate: MutableState<Float>, v: Float)   { delegate.value = v }
private fun getSmpteScaleDelta(delegate: MutableState<Float>): Float = delegate.value
private fun setSmpteScaleDelta(delegate: MutableState<Float>, v: Float)  { delegate.value = v }
private fun getPillScaleDelta(delegate: MutableState<Float>): Float = delegate.value
private fun setPillScaleDelta(delegate: MutableState<Float>, v: Float)   { delegate.value = v }
// ── Shared layout helpers ────────────────────────────────────────────────────
/**
 * Width in dp of one reference panel ([refPixelsWide] pixels), fitted to the
 * container and scaled by [zoomLevel]. Never smaller than 2.
 */
private fun computedPanelW(
    virtualCanvasW:      Int?,
    virtualCanvasH:      Int?,
    containerWidth:      Float,
    refPixelsWide:       Int,
    containerHeight:     Float,
    zoomLevel:           Float,
    active:              List<ScreenWall>,
    overrideW:           Int?,
    primaryWall:         ScreenWall,
    canvasRemapActive:   Boolean,
    canvasTiles:         List<CanvasTile>,
): Float {
    return when {
        // && binds tighter than ||, so a positive width or a positive height alone selects this
        // branch.
        virtualCanvasW != null && virtualCanvasW > 0 || virtualCanvasH != null && virtualCanvasH > 0 -> {
            // Fit-to-viewport: pw such that the virtual canvas fits both
            // element width and available height.
            val byW = if (virtualCanvasW != null && virtualCanvasW > 0)
                containerWidth  * refPixelsWide / virtualCanvasW
            else Float.MAX_VALUE
            val byH = if (virtualCanvasH != null && virtualCanvasH > 0 && containerHeight > 0f)
                containerHeight * refPixelsWide / virtualCanvasH
            else Float.MAX_VALUE
            // A missing dimension yields Float.MAX_VALUE, so minOf picks the other one; if both
            // are missing, raw overflows and the cap below bounds it. Example: container 1000,
            // refPixelsWide 128, virtual width 3840 gives byW ≈ 33.3.
            val raw = (minOf(byW, byH) * zoomLevel).coerceAtLeast(2f)
            // Cap against a per-panel limit so a degenerate input (one wall
            // dwarfs everything else) cannot push pw to Float.MAX_VALUE / inf.
            val maxPxW = active.maxOfOrNull { it.pixelWidth.toFloat() }?.coerceAtLeast(1f) ?: refPixelsWide.toFloat()
            val maxPxH = active.maxOfOrNull { it.pixelHeight.toFloat() }?.coerceAtLeast(1f) ?: refPixelsWide.toFloat()
            val maxPxY = active.maxOfOrNull { it.groupPanelRow + it.pixelHeight }?.toFloat()?.coerceAtLeast(1f) ?: refPixelsWide.toFloat()
            // The tallest or widest extent gives the tightest cap. Example: maxPxY 1080 with
            // refPixelsWide 128 caps pw near 11852.
            val safePw = min(100_000f * refPixelsWide / maxPxW, min(100_000f * refPixelsWide / maxPxH, 100_000f * refPixelsWide / maxPxY))
            minOf(raw, safePw.coerceAtLeast(2f))
        }
        // The manual X offset is added to the width so the shifted content still fits the
        // container.
        overrideW          != null && overrideW          > 0 -> (containerWidth * refPixelsWide / (overrideW + primaryWall.manualCanvasOffsetX) * zoomLevel).coerceAtLeast(2f)
        canvasRemapActive                                     -> {
            // With no tiles, the extent defaults to one reference panel.
            val maxPixX = canvasTiles.maxOfOrNull { it.canvasX + it.displayPanels * it.sourceWall.pixelsWide } ?: refPixelsWide
            if (containerHeight > 0f) {
                // Defaulting to 1 keeps remapHeightDp non-zero when there are no tiles.
                val maxPixY = canvasTiles.maxOfOrNull { it.canvasY + it.displayRows * it.sourceWall.pixelsTall } ?: 1
                val remapWidthDp  = maxPixX.toFloat() / refPixelsWide
                val remapHeightDp = maxPixY.toFloat() / refPixelsWide
                val byH = containerHeight / remapHeightDp
                // A zero width extent would make remapWidthDp zero, so height alone decides then.
                val byW = if (maxPixX > 0) containerWidth / remapWidthDp else byH
                (minOf(byH, byW) * zoomLevel).coerceAtLeast(2f)
            } else {
                // Ceiling division: maxPixX 300 with refPixelsWide 128 gives 3 columns.
                val bboxCols = (maxPixX + refPixelsWide - 1) / refPixelsWide
                (containerWidth / bboxCols.coerceAtLeast(1) * zoomLevel).coerceAtLeast(2f)
            }
        }
        // Fits the union of wall rectangles, measured from the group origin, to both container
        // dimensions.
        containerHeight    > 0f                               -> {
            // Defaulting to 1 keeps remapHeightDp non-zero when no walls are active.
            val maxPixY = active.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: 1
            val maxPixX = active.maxOfOrNull { it.groupPanelCol + it.pixelWidth  } ?: refPixelsWide
            val remapWidthDp  = maxPixX.toFloat() / refPixelsWide
            val remapHeightDp = maxPixY.toFloat() / refPixelsWide
            val byH = containerHeight / remapHeightDp
            val byW = if (maxPixX > 0) containerWidth / remapWidthDp else byH
            (minOf(byH, byW) * zoomLevel).coerceAtLeast(2f)
        }
        else -> {
            // Without a known height, only the width is fitted, in whole reference-panel columns.
            val maxPixX = active.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: refPixelsWide
            val bboxCols = (maxPixX + refPixelsWide - 1) / refPixelsWide
            (containerWidth / bboxCols.coerceAtLeast(1) * zoomLevel).coerceAtLeast(2f)
        }
    }
}

private fun canvasWidthDp(
    virtualCanvasW:    Int?,
    containerWidth:    Float,
    refPixelsWide:     Int,
    overrideW:         Int?,
    primaryWall:       ScreenWall,
    canvasRemapActive: Boolean,
    canvasTiles:       List<CanvasTile>,
    active:            List<ScreenWall>,
    pw:                Float,
): Float {
    return when {
        // The canvas is never narrower than the container, but it grows past it when pw was zoomed
        // in.
        virtualCanvasW != null && virtualCanvasW > 0 -> containerWidth.coerceAtLeast(pw * virtualCanvasW / refPixelsWide)
        // Uses the same offset-extended width as computedPanelW so the canvas matches the panel
        // scale.
        overrideW != null && overrideW > 0  -> (pw * (overrideW + primaryWall.manualCanvasOffsetX) / refPixelsWide).coerceAtLeast(1f)
        canvasRemapActive                   -> {
            val maxPixX = canvasTiles.maxOfOrNull { it.canvasX + it.displayPanels * it.sourceWall.pixelsWide } ?: refPixelsWide
            (pw * maxPixX / refPixelsWide).coerceAtLeast(1f)
        }
        else                                -> {
            val maxPixX = active.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: refPixelsWide
            (pw * maxPixX / refPixelsWide).coerceAtLeast(1f)
        }
    }
}
