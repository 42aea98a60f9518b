package com.lorlanix.ui.screen

/**
 * Pure geometry for the title-overlay pill; all sizes derive from the panel
 * size and the live scale.
 */
object TitlePillGeometry {
    // fraction of the panel size used as the base title size
    private const val TITLE_PANEL_FRACTION = 0.42f
    // ratio of the subtitle size to title size
    const val SUB_RATIO = 0.65f
    // ratios of H/V pad (both relative to the title size)
    const val H_PAD_RATIO = 1.0f  // horizontal
    const val V_PAD_RATIO = 0.26f  // vertical
    // ratio of the line height to the font size
    const val LINE_HEIGHT = 1.17f

    /**
     * Every pill size is linear in scale, so the pads and subtitle keep the same proportions to
     * the title at any scale.
     */
    fun titleSize(panelPx: Float, scale: Float): Float = panelPx * TITLE_PANEL_FRACTION * scale
    fun subSize(panelPx: Float, scale: Float): Float = titleSize(panelPx, scale) * SUB_RATIO
    /**
     * Example: panelPx 100 at scale 1 gives title 42, subtitle 27.3, horizontal pad 42 and
     * vertical pad about 10.9.
     */
    fun hPad(panelPx: Float, scale: Float): Float = titleSize(panelPx, scale) * H_PAD_RATIO
    fun vPad(panelPx: Float, scale: Float): Float = titleSize(panelPx, scale) * V_PAD_RATIO
}
