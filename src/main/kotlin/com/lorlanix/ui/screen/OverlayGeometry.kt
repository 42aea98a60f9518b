package com.lorlanix.ui.screen

/**
 * SMPTE and logo overlay placement/size fractions of the canvas. `scale` is the
 * live overlay scale, applied equally to all axes so aspect is preserved.
 */
object OverlayGeometry {
    const val LOGO_MAX_W_FRAC = 0.25f
    const val LOGO_MAX_H_FRAC = 0.18f
    const val LOGO_TOP_FRAC = 0.08f
    const val SMPTE_W_FRAC = 0.30f
    const val SMPTE_MAX_H_FRAC = 0.38f
    const val SMPTE_CENTER_Y_FRAC = 0.75f
    const val SMPTE_LO_FRAC = 0.55f   // topmost allowed center
    const val SMPTE_HI_FRAC = 0.95f   // bottommost allowed center
    const val BAR_ASPECT = 0.8f
    const val PLUGE_RATIO = 0.3f

    data class SmpteMetrics(val stripW: Float, val stripH: Float, val plugeH: Float, val centerY: Float)

    /** Pixel metrics of the SMPTE strip + PLUGE for a given canvas size and live scale. */
    fun smpteMetrics(gridW: Float, gridH: Float, scale: Float): SmpteMetrics {
        /**
         * Worked example: gridW 1000 gives barW0 about 42.9, stripH0 about 34.3 and raw0 about
         * 44.6, which stays under maxH for gridH 1000 (380).
         */
        val barW0 = (gridW * SMPTE_W_FRAC) / 7f
        val stripH0 = barW0 * BAR_ASPECT
        val raw0 = stripH0 * (1f + PLUGE_RATIO)
        val maxH = gridH * SMPTE_MAX_H_FRAC
        /**
         * The fit factor is taken before scale, so a strip that would overflow maxH is shrunk to
         * fit at scale 1, and scale then applies on top unclamped.
         */
        val fit = if (raw0 > maxH) maxH / raw0 else 1f
        val barW = barW0 * fit * scale
        val stripW = barW * 7f
        val stripH = barW * BAR_ASPECT
        val plugeH = stripH * PLUGE_RATIO
        val stackH = stripH + plugeH
        val lo = gridH * SMPTE_LO_FRAC + stackH / 2f
        val hi = gridH * SMPTE_HI_FRAC - stackH / 2f
        /**
         * When the stack is taller than the 0.55 to 0.95 band, lo exceeds hi and coerceIn would
         * throw, so the center falls back to the band midpoint.
         */
        val centerY = if (lo <= hi) (gridH * SMPTE_CENTER_Y_FRAC).coerceIn(lo, hi) else (lo + hi) / 2f
        return SmpteMetrics(stripW, stripH, plugeH, centerY)
    }
}
