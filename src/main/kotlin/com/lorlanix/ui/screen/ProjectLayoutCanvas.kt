package com.lorlanix.ui.screen

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.util.UUID
import org.jetbrains.skia.Image

/**
 * [GroupLayoutCanvas] wired to [store]: it draws [walls] (by default all of the project's) fitted
 * to the space it is given, with the store's overlay toggles, units and selected logo; the toggles
 * can be passed in instead. Wall drags are committed by the canvas itself; overlay moves and
 * resizes (Shift+drag) are written to the primary (first non-empty) wall through
 * [ProjectStore.transformWall]. [selectedWallId] is highlighted, and [onWallClick] receives the
 * wall tapped or dragged.
 */
@Composable
fun ProjectLayoutCanvas(
    store: ProjectStore,
    selectedWallId: String?,
    onWallClick: (UUID) -> Unit,
    modifier: Modifier = Modifier,
    walls: List<ScreenWall> = store.walls.collectAsState().value,
    producerMode: Boolean = false,
    showTitles: Boolean = store.overlayShowTitles,
    showLogo: Boolean = store.overlayShowLogo,
    showProcessorZones: Boolean = store.overlayShowProcessorZones,
    showCoords: Boolean = store.overlayShowCoords,
    showPanelLabels: Boolean = store.overlayShowLabels,
    showGuideLines: Boolean = store.overlayShowGuides,
    showSmpte: Boolean = store.overlayShowSmpte,
) {
    val useMetric by store.useMetric.collectAsState()
    val logos by store.logos.collectAsState()
    val selectedLogoID by store.selectedLogoID.collectAsState()
    val logoData = logos.firstOrNull { it.id == selectedLogoID }?.imageData
    val logo = remember(logoData) {
        logoData?.let { runCatching { Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
    }
    val primaryId = walls.firstOrNull { !it.isEmpty }?.id?.toString()
    val toPrimary = { change: (ScreenWall) -> ScreenWall -> if (primaryId != null) store.transformWall(primaryId, change) }
    BoxWithConstraints(modifier) {
        GroupLayoutCanvas(
            walls = walls,
            store = store,
            modifier = Modifier.fillMaxSize(),
            containerWidth = constraints.maxWidth.toFloat(),
            containerHeight = if (constraints.hasBoundedHeight) constraints.maxHeight.toFloat() else 0f,
            showTitles = showTitles,
            showProcessorZones = showProcessorZones,
            showCoords = showCoords,
            showPanelLabels = showPanelLabels,
            showGapSpacing = !producerMode || store.producerShowGapSpacing,
            showGuideLines = showGuideLines,
            showSmpte = showSmpte,
            logoImageBitmap = if (showLogo) logo else null,
            useMetric = useMetric,
            producerMode = producerMode,
            selectedWallId = selectedWallId,
            onWallClick = onWallClick,
            onLogoOffsetChange = { fx, fy -> toPrimary { it.copy(logoOffsetFX = fx, logoOffsetFY = fy) } },
            onSmpteOffsetChange = { fx, fy -> toPrimary { it.copy(smpteOffsetFX = fx, smpteOffsetFY = fy) } },
            onPillOffsetChange = { fx, fy -> toPrimary { it.copy(pillOffsetFX = fx, pillOffsetFY = fy) } },
            onLogoScaleChange = { s -> toPrimary { it.copy(logoScale = s) } },
            onSmpteScaleChange = { s -> toPrimary { it.copy(smpteScale = s) } },
            onPillScaleChange = { s -> toPrimary { it.copy(pillScale = s) } },
            allowOverlayResize = true,
        )
    }
}
