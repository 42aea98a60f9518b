package com.lorlanix.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.util.UUID

/**
 * Draws the active walls at their group positions on one shared canvas, with optional zones, gap
 * overlays, guides, SMPTE bars, a logo, labels and coordinates. Tiles, SMPTE bars, logo and group
 * pill can be dragged when the matching callbacks are supplied.
 */
@Composable
fun GroupLayoutCanvas(
    walls: List<ScreenWall>,
    store: ProjectStore,
    modifier: Modifier = Modifier,
    containerWidth: Float = 600f,
    containerHeight: Float = 0f,
    zoomLevel: Float = 1f,
    showCanvasRemap: Boolean = false,
    showTitles: Boolean = true,
    showProcessorZones: Boolean = true,
    showCoords: Boolean = true,
    showPanelLabels: Boolean = true,
    simplifiedPanels: Boolean = false,
    showGapSpacing: Boolean = true,
    showGuideLines: Boolean = false,
    showSmpte: Boolean = false,
    logoImageBitmap: ImageBitmap? = null,
    useMetric: Boolean = true,
    producerMode: Boolean = false,
    virtualCanvasW: Int? = null,
    virtualCanvasH: Int? = null,
    selectedWallId: String? = null,
    onWallClick: ((UUID) -> Unit)? = null,
    onLogoOffsetChange: ((Double, Double) -> Unit)? = null,
    onSmpteOffsetChange: ((Double, Double) -> Unit)? = null,
    onPillOffsetChange: ((Double, Double) -> Unit)? = null,
    onLogoScaleChange: ((Double) -> Unit)? = null,
    onSmpteScaleChange: ((Double) -> Unit)? = null,
    onPillScaleChange: ((Double) -> Unit)? = null,
    allowOverlayResize: Boolean = false,
    interactive: Boolean = true,
    centerContent: Boolean = false,
) {
    // Empty walls are dropped. Each remaining wall carries its effective column and row for the
    // current mode, and everything below reads those positions rather than the stored ones.
    val active = walls.filter { !it.isEmpty }.map { w ->
        w.copy(
            groupPanelCol = effCol(producerMode, w),
            groupPanelRow = effRow(producerMode, w),
        )
    }
    // While every wall is empty nothing is composed. The state remembered below is then forgotten
    // and starts fresh once a wall appears.
    if (active.isEmpty()) return

    val customColors by store.customColors.collectAsState()
    val allWalls by store.walls.collectAsState()
    val textMeasurer = rememberTextMeasurer()

    // ── Drag state ────────────────────────────────────────────────────────────
    val draggingIdState = remember { mutableStateOf<UUID?>(null) }
    // Set to a unit key when a whole unit is being dragged. When null, only the wall in draggingId
    // moves.
    val draggingGroupIdStrState = remember { mutableStateOf<String?>(null) }
    val dragCanvasDXState = remember { mutableStateOf(0f) }
    val dragCanvasDYState = remember { mutableStateOf(0f) }
    val dragRawDXState = remember { mutableStateOf(0f) }
    val dragRawDYState = remember { mutableStateOf(0f) }
    val dragScreenDistState = remember { mutableStateOf(0f) }
    val frozenPwState = remember { mutableStateOf<Float?>(null) }
    val frozenCWState = remember { mutableStateOf<Float?>(null) }
    val frozenCHState = remember { mutableStateOf<Float?>(null) }
    val draggingId by draggingIdState
    val draggingGroupIdStr by draggingGroupIdStrState
    val dragCanvasDX by dragCanvasDXState
    val dragCanvasDY by dragCanvasDYState
    val frozenPw by frozenPwState
    val frozenCW by frozenCWState
    val frozenCH by frozenCHState

    rememberUpdatedState(containerWidth)
    rememberUpdatedState(containerHeight)
    rememberUpdatedState(zoomLevel)

    // The first active wall is the reference: every wall's panel width is pw scaled by its
    // pixelsWide over this value. The floor of 1 keeps the divisions below from dividing by zero.
    val refPixelsWide = active.first().pixelsWide.coerceAtLeast(1)
    val primaryWall = active.first()

    // In producer mode the manual canvas size is ignored and the size is derived from the walls.
    val overrideW = if (producerMode) null else primaryWall.manualCanvasWidth
    val overrideH = if (producerMode) null else primaryWall.manualCanvasHeight

    // Committed offsets re-initialize from the store whenever the stored value changes;
    // deltas hold the in-progress drag and start at zero.
    var logoCommittedFX by remember(primaryWall.logoOffsetFX) { mutableStateOf(primaryWall.logoOffsetFX) }
    var logoCommittedFY by remember(primaryWall.logoOffsetFY) { mutableStateOf(primaryWall.logoOffsetFY) }
    var logoDeltaX by remember { mutableStateOf(0f) }
    var logoDeltaY by remember { mutableStateOf(0f) }

    var smpteCommittedFX by remember(primaryWall.smpteOffsetFX) { mutableStateOf(primaryWall.smpteOffsetFX) }
    var smpteCommittedFY by remember(primaryWall.smpteOffsetFY) { mutableStateOf(primaryWall.smpteOffsetFY) }
    var smpteDeltaX by remember { mutableStateOf(0f) }
    var smpteDeltaY by remember { mutableStateOf(0f) }

    // Pill offsets of the primary wall's group pill.
    var pillCommittedFX by remember(primaryWall.pillOffsetFX) { mutableStateOf(primaryWall.pillOffsetFX) }
    var pillCommittedFY by remember(primaryWall.pillOffsetFY) { mutableStateOf(primaryWall.pillOffsetFY) }
    var pillDeltaX by remember { mutableStateOf(0f) }
    var pillDeltaY by remember { mutableStateOf(0f) }

    // Committed overlay scales initialize (and reset) from the store; deltas track an
    // in-progress resize and are folded into the committed value when it ends.
    var logoCommittedScale by remember(primaryWall.logoScale) { mutableStateOf(primaryWall.logoScale) }
    var smpteCommittedScale by remember(primaryWall.smpteScale) { mutableStateOf(primaryWall.smpteScale) }
    var pillCommittedScale by remember(primaryWall.pillScale) { mutableStateOf(primaryWall.pillScale) }
    var logoScaleDelta by remember { mutableStateOf(0f) }
    var smpteScaleDelta by remember { mutableStateOf(0f) }
    var pillScaleDelta by remember { mutableStateOf(0f) }

    // Live effective renderer scales for draw and render.
    val logoScaleLive = (logoCommittedScale.toFloat() + logoScaleDelta).coerceIn(0.3f, 3f)
    val smpteScaleLive = (smpteCommittedScale.toFloat() + smpteScaleDelta).coerceIn(0.3f, 3f)
    val pillScaleLive = (pillCommittedScale.toFloat() + pillScaleDelta).coerceIn(0.3f, 3f)

    // The pointerInput(Unit) blocks below never restart, so they call callbacks through these refs
    // to reach the latest lambdas passed in.
    val onLogoRef = rememberUpdatedState(onLogoOffsetChange)
    val onSmpteRef = rememberUpdatedState(onSmpteOffsetChange)
    val onPillRef = rememberUpdatedState(onPillOffsetChange)
    val onLogoScaleRef = rememberUpdatedState(onLogoScaleChange)
    val onSmpteScaleRef = rememberUpdatedState(onSmpteScaleChange)
    val onPillScaleRef = rememberUpdatedState(onPillScaleChange)

    // Remap layout is used only when it is requested and at least one wall has a canvas Y offset,
    // a split column, or more than one split row or column.
    val canvasRemapActive = showCanvasRemap && walls.any {
        it.groupCanvasY != 0 || it.canvasSplitCol != null || it.canvasSplitRows > 1 || it.canvasSplitCols > 1
    }
    // Tiles are rebuilt when the walls, the remap flag or the store's wall list change, even while
    // remap layout is inactive.
    val canvasTiles = remember(walls, showCanvasRemap, allWalls) { buildCanvasTiles(walls, allWalls) }

    val density = LocalDensity.current

    // ── Canvas sizing ─────────────────────────────────────────────────────────
    val pw = frozenPw ?: computedPanelW(virtualCanvasW, virtualCanvasH, containerWidth, refPixelsWide, containerHeight, zoomLevel, active, overrideW, primaryWall, canvasRemapActive, canvasTiles)
    val cW = frozenCW ?: canvasWidthDp(virtualCanvasW, containerWidth, refPixelsWide, overrideW, primaryWall, canvasRemapActive, canvasTiles, active, pw)
    val cH = frozenCH ?: canvasHeightDp(virtualCanvasH, containerHeight, refPixelsWide, overrideH, primaryWall, canvasRemapActive, canvasTiles, active, pw)

    // These refs let gesture handlers read the current size rather than the value captured when
    // they started.
    val pwRef = rememberUpdatedState(pw)
    val cWRef = rememberUpdatedState(cW)
    val cHRef = rememberUpdatedState(cH)

    val isDragging = draggingId != null

    // Overlay copy of the walls: the dragged unit's tiles get the live drag delta applied to
    // their groupPanel coords, so the gap overlays follow the drag. Render-only; the store
    // is not touched.
    val dragUnitIds: Set<UUID> = if (draggingId != null) {
        val gidStr = draggingGroupIdStr
        if (gidStr != null) active.filter { unitKey(producerMode, it) == gidStr }.map { it.id }.toSet()
        else setOf(draggingId!!)
    } else emptySet()

    // The canvas drag delta is truncated toward zero before it is added to the integer panel
    // coordinates. A delta of 12.7 moves the overlay by 12 and -3.4 by -3, so the overlays can
    // trail the drawn tiles by under one unit.
    val activeForOverlay: List<ScreenWall> = if (draggingId != null) {
        val dxPx = dragCanvasDX.toInt()
        val dyPx = dragCanvasDY.toInt()
        active.map { w ->
            if (w.id in dragUnitIds) w.copy(
                groupPanelCol = w.groupPanelCol + dxPx,
                groupPanelRow = w.groupPanelRow + dyPx,
            ) else w
        }
    } else active

    // ── Outer container ───────────────────────────────────────────────────────
    // Scrolling is disabled while a tile is being dragged.
    val hScroll = rememberScrollState()
    val vScroll = rememberScrollState()
    val baseModifier = modifier
        .background(Color.Black)
        .clipToBounds()
        .horizontalScroll(hScroll, enabled = !isDragging)
        .verticalScroll(vScroll, enabled = !isDragging)

    val contentAlignment = if (centerContent) Alignment.Center else Alignment.TopStart

    Box(modifier = baseModifier, contentAlignment = contentAlignment) {
        Box(
            modifier = Modifier
                .then(with(density) { Modifier.width(cW.toDp()).height(cH.toDp()) }),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // Children of this Box draw in order, so the backdrop is drawn first and the
                // coordinate labels last, on top of everything.
                drawCanvasBackdrop(pw, overrideW, overrideH, refPixelsWide, showGapSpacing, activeForOverlay)
            }

            if (canvasRemapActive) {
                canvasTiles.forEach { tile ->
                    val wallPanelW = pw * tile.sourceWall.pixelsWide / refPixelsWide
                    val modWall = tile.sourceWall.copy(
                        widthPanels = tile.displayPanels,
                        rows = tile.displayRows,
                        firstRowHalf = tile.firstRowHalf,
                        lastRowHalf = tile.lastRowHalf,
                    )
                    val gridW = wallPanelW * tile.displayPanels
                    // Height in pixels is panel width × panel aspect × panel rows.
                    val gridH = wallPanelW * modWall.panelAspect.toFloat() * modWall.heightPanels.toFloat()
                    val tileDragging = draggingId == tile.sourceWall.id ||
                        (draggingGroupIdStr != null && unitKey(producerMode, tile.sourceWall) == draggingGroupIdStr)
                    val dxPix = if (tileDragging) dragCanvasDX else 0f
                    val dyPix = if (tileDragging) dragCanvasDY else 0f
                    // This converts canvas pixels to screen pixels through the reference width.
                    // For example, canvasX 256 with a reference of 128 and pw 30 lands at x = 60.
                    val posX = (tile.canvasX + dxPix) / refPixelsWide * pw
                    val posY = (tile.canvasY + dyPix) / refPixelsWide * pw
                    with(density) {
                        val tileModifier = Modifier
                            .offset(x = posX.toDp(), y = posY.toDp())
                            .width(gridW.toDp())
                            .height(gridH.toDp())
                            .then(if (tile.isPart2) Modifier.border(1.5.dp, Color.Cyan.copy(alpha = 0.55f)) else Modifier)
                            .then(
                                if (!interactive) Modifier
                                else wallGestures(
                                    Modifier,
                                    onWallClick,
                                    pwRef = pwRef,
                                    cWRef = cWRef,
                                    cHRef = cHRef,
                                    refPixelsWide = refPixelsWide,
                                    pw = pw,
                                    store = store,
                                    producerMode = producerMode,
                                    overrideW = overrideW,
                                    overrideH = overrideH,
                                    active = active,
                                    dragCanvasDX = dragCanvasDXState,
                                    dragCanvasDY = dragCanvasDYState,
                                    dragRawDX = dragRawDXState,
                                    dragRawDY = dragRawDYState,
                                    dragScreenDist = dragScreenDistState,
                                    frozenPw = frozenPwState,
                                    frozenCW = frozenCWState,
                                    frozenCH = frozenCHState,
                                    draggingId = draggingIdState,
                                    draggingGroupIdStr = draggingGroupIdStrState,
                                    wall = tile.sourceWall,
                                )
                            )
                        Box(modifier = tileModifier) {
                            ScreenGridView(wall = modWall, panelW = wallPanelW, showPanelLabels = showPanelLabels, simplifiedPanels = simplifiedPanels, interactive = false, customColors = customColors)
                            if (showTitles) TileLabel(tile.label, pw)
                        }
                    }
                }
            } else {
                active.forEach { w ->
                    val wallPanelW = pw * w.pixelsWide / refPixelsWide
                    val gridW = wallPanelW * w.widthPanels * w.effectivePanelWidthRatio.toFloat()
                    val gridH = wallPanelW * w.panelAspect.toFloat() * w.heightPanels.toFloat()
                    val isThisDragging = draggingId == w.id ||
                        (draggingGroupIdStr != null && unitKey(producerMode, w) == draggingGroupIdStr)
                    val wallIdStr = w.id.toString()
                    // A wall counts as selected when it or any active wall in the same processor
                    // group is the selected one, so a whole group highlights together.
                    val isSelected = selectedWallId != null && (
                        wallIdStr == selectedWallId ||
                            (w.processorGroupID != null &&
                             active.any { it.processorGroupID == w.processorGroupID && it.id.toString() == selectedWallId })
                        )
                    val posX = tileX(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDXState, w)
                    val posY = tileY(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDYState, w)
                    with(density) {
                        val borderMod = when {
                            // The drag border takes precedence over the selection border.
                            isThisDragging -> Modifier.border(1.5.dp, Color.White.copy(alpha = 0.9f))
                            isSelected     -> Modifier.border(2.dp, Color(0xFF7B4FD9), RoundedCornerShape(2.dp))
                            else           -> Modifier
                        }
                        val wallModifier = Modifier
                            .offset(x = posX.toDp(), y = posY.toDp())
                            .width(gridW.toDp())
                            .height(gridH.toDp())
                            .then(borderMod)
                            .then(
                                if (!interactive) Modifier
                                else wallGestures(
                                    Modifier,
                                    onWallClick,
                                    pwRef = pwRef,
                                    cWRef = cWRef,
                                    cHRef = cHRef,
                                    refPixelsWide = refPixelsWide,
                                    pw = pw,
                                    store = store,
                                    producerMode = producerMode,
                                    overrideW = overrideW,
                                    overrideH = overrideH,
                                    active = active,
                                    dragCanvasDX = dragCanvasDXState,
                                    dragCanvasDY = dragCanvasDYState,
                                    dragRawDX = dragRawDXState,
                                    dragRawDY = dragRawDYState,
                                    dragScreenDist = dragScreenDistState,
                                    frozenPw = frozenPwState,
                                    frozenCW = frozenCWState,
                                    frozenCH = frozenCHState,
                                    draggingId = draggingIdState,
                                    draggingGroupIdStr = draggingGroupIdStrState,
                                    wall = w,
                                )
                            )
                        Box(
                            modifier = wallModifier,
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The grid is tilted with the wall's previz orientation in producer mode.
                            Box(modifier = Modifier.fillMaxSize().previzTilt(producerMode, w.previzOrientation)) {
                                ScreenGridView(
                                    wall = w,
                                    panelW = wallPanelW,
                                    showPanelLabels = showPanelLabels,
                                    simplifiedPanels = simplifiedPanels,
                                    interactive = false,
                                    customColors = customColors,
                                )
                            }
                        }
                    }
                }
            }

            // Processor zones
            if (showProcessorZones) {
                Canvas(Modifier.fillMaxSize()) {
                    drawProcessorZones(active, refPixelsWide, pw, textMeasurer)
                }
            }

            // Gap/spacing overlay
            if (showGapSpacing && activeForOverlay.size > 1) {
                HorizontalDeadSpaceOverlay(activeForOverlay, pw, refPixelsWide, useMetric)
            }
            if (showGapSpacing && activeForOverlay.isNotEmpty()) {
                VerticalGapOverlay(activeForOverlay, pw, refPixelsWide, useMetric)
            }

            // Guide lines
            if (showGuideLines) {
                Canvas(Modifier.fillMaxSize()) { drawGuideLines() }
            }

            // SMPTE bars
            if (showSmpte) {
                // The stored offset is a fraction of the canvas size, and the live delta is in
                // pixels. For example, FX 0.1 on an 800 px canvas plus a 15 px drag gives 95 px.
                // graphicsLayer translation moves the drawing without changing layout.
                val sOX = (smpteCommittedFX * cW + smpteDeltaX).toFloat()
                val sOY = (smpteCommittedFY * cH + smpteDeltaY).toFloat()
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { translationX = sOX; translationY = sOY },
                ) { drawSmpte(smpteScaleLive) }
                // The gesture layer exists only when a callback is given, so without one the bars
                // are not interactive.
                if (onSmpteOffsetChange != null) {
                    // Drag moves the bars live; releasing commits the clamped offset, and a
                    // resize gesture adjusts the scale the same way.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .combinedClickable(
                                onClick = {},
                                onDoubleClick = {
                                    smpteCommittedFX = 0.0
                                    smpteCommittedFY = 0.0
                                    smpteDeltaX = 0f
                                    smpteDeltaY = 0f
                                    onSmpteRef.value?.invoke(0.0, 0.0)
                                },
                            )
                            .pointerInput(Unit) {
                                detectMoveOrResize(
                                    { dx, dy ->
                                        smpteDeltaX += dx
                                        smpteDeltaY += dy
                                    },
                                    {
                                        // The pixel delta is turned back into a fraction of the
                                        // canvas and folded into the committed offset before the
                                        // delta is cleared. For example, 0.1 + 40 / 800 gives
                                        // 0.15. The result is clamped to ±1.0.
                                        val newFX = (smpteCommittedFX + smpteDeltaX / cW).coerceIn(-1.0, 1.0)
                                        val newFY = (smpteCommittedFY + smpteDeltaY / cH).coerceIn(-1.0, 1.0)
                                        smpteCommittedFX = newFX
                                        smpteCommittedFY = newFY
                                        onSmpteRef.value?.invoke(newFX, newFY)
                                        smpteDeltaX = 0f
                                        smpteDeltaY = 0f
                                    },
                                    { d -> smpteScaleDelta += d / cW },
                                    {
                                        // The scale is clamped to the same 0.3–3 range as the live
                                        // value, so what was drawn at release is what gets
                                        // committed.
                                        val newScale = (smpteCommittedScale.toFloat() + smpteScaleDelta).coerceIn(0.3f, 3f).toDouble()
                                        smpteCommittedScale = newScale
                                        onSmpteScaleRef.value?.invoke(newScale)
                                        smpteScaleDelta = 0f
                                    },
                                    allowOverlayResize,
                                )
                            },
                    )
                }
            }

            // Logo — aligned in the canvas Box scope, then offset by its committed and live drag position
            if (logoImageBitmap != null) {
                val lOX = (logoCommittedFX * cW + logoDeltaX).toFloat()
                val lOY = (logoCommittedFY * cH + logoDeltaY).toFloat()
                with(density) {
                    Image(
                        bitmap = logoImageBitmap,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .graphicsLayer { translationX = lOX; translationY = lOY }
                            .padding(top = (cH * 0.08f).toDp())
                            // Capped by a fraction of the canvas size, multiplied by the live scale.
                            .widthIn(max = (cW * 0.375f * logoScaleLive).toDp())
                            .heightIn(max = (cH * 0.27f * logoScaleLive).toDp())
                            .then(
                                if (onLogoOffsetChange != null) Modifier
                                    .combinedClickable(
                                        onClick = {},
                                        onDoubleClick = {
                                            logoCommittedFX = 0.0
                                            logoCommittedFY = 0.0
                                            logoDeltaX = 0f
                                            logoDeltaY = 0f
                                            onLogoRef.value?.invoke(0.0, 0.0)
                                        },
                                    )
                                    .pointerInput(Unit) {
                                        detectMoveOrResize(
                                            { dx, dy ->
                                                logoDeltaX += dx
                                                logoDeltaY += dy
                                            },
                                            {
                                                // The logo is anchored top-centre below a top
                                                // padding, so it may travel further down (0.75) than
                                                // up (-0.25). Horizontally it stays within ±0.45 of
                                                // the canvas width.
                                                val newFX = (logoCommittedFX + logoDeltaX / cW).coerceIn(-0.45, 0.45)
                                                val newFY = (logoCommittedFY + logoDeltaY / cH).coerceIn(-0.25, 0.75)
                                                logoCommittedFX = newFX
                                                logoCommittedFY = newFY
                                                onLogoRef.value?.invoke(newFX, newFY)
                                                logoDeltaX = 0f
                                                logoDeltaY = 0f
                                            },
                                            { d -> logoScaleDelta += d / cW },
                                            {
                                                val newScale = (logoCommittedScale.toFloat() + logoScaleDelta).coerceIn(0.3f, 3f).toDouble()
                                                logoCommittedScale = newScale
                                                onLogoScaleRef.value?.invoke(newScale)
                                                logoScaleDelta = 0f
                                            },
                                            allowOverlayResize,
                                        )
                                    }
                                else Modifier
                            ),
                        contentScale = ContentScale.Fit,
                    )
                }
            }

            // Wall name labels, laid over each wall and tilted with it in producer mode.
            // Skipped in canvas-remap mode.
            if (showTitles && !canvasRemapActive) {
                // Mirrored walls get no label of their own; their group label is drawn below.
                active.filter { !it.groupMirrorMode }.forEach { w ->
                    val wallPanelW = pw * w.pixelsWide / refPixelsWide
                    val gridW = wallPanelW * w.widthPanels * w.effectivePanelWidthRatio.toFloat()
                    val gridH = wallPanelW * w.panelAspect.toFloat() * w.heightPanels.toFloat()
                    val posX = tileX(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDXState, w)
                    val posY = tileY(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDYState, w)
                    val labelText = tileLabelFor(producerMode, allWalls, w)
                    val previzLabelAlign = previzLabelAlignment(producerMode, w.previzOrientation)
                    with(density) {
                        Box(
                            modifier = Modifier
                                .offset(x = posX.toDp(), y = posY.toDp())
                                .width(gridW.toDp())
                                .height(gridH.toDp())
                                .previzTilt(producerMode, w.previzOrientation),
                        ) {
                            TileLabel(labelText, pw, previzLabelAlign)
                        }
                    }
                }

                // Group-combined labels: mirrored walls of the same processor group get a
                // "TL + TC" pill centered on the group bounding box.
                val mirrorGroupIds = active.filter { it.groupMirrorMode }.mapNotNull { it.processorGroupID }.distinct()
                mirrorGroupIds.forEach { gid ->
                    val groupWalls = active.filter { it.processorGroupID == gid }
                    val gPrimary = groupWalls.first()
                    // Live draw positions, so the pill tracks dragged walls.
                    val left = groupWalls.minOf { tileX(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDXState, it) }
                    val top = groupWalls.minOf { tileY(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDYState, it) }
                    val right = groupWalls.maxOf { tileX(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDXState, it) + (pw * it.pixelsWide / refPixelsWide) * it.widthPanels * it.effectivePanelWidthRatio.toFloat() }
                    val bottom = groupWalls.maxOf { tileY(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDYState, it) + (pw * it.pixelsWide / refPixelsWide) * it.panelAspect.toFloat() * it.heightPanels.toFloat() }
                    if (producerMode) {
                        // Producer mode: one label over the group's bounding box.
                        val label = tileLabelFor(producerMode, allWalls, gPrimary)
                        with(density) {
                            Box(
                                modifier = Modifier
                                    .offset(x = left.toDp(), y = top.toDp())
                                    .width((right - left).toDp())
                                    .height((bottom - top).toDp()),
                            ) {
                                TileLabel(label, pw)
                            }
                        }
                    } else {
                        // Engineering mode: one pill for the whole group with the group's canvas pixel size.
                        val label = groupWalls.joinToString(" + ") { w -> allWalls.firstOrNull { it.id == w.id }?.name ?: w.name }
                        val pg = ProcessorGroup(gid, groupWalls)
                        val canvasW2 = pg.canvasPixelWidth
                        val canvasH2 = pg.canvasPixelHeight
                        val px = "${canvasW2}×${canvasH2}"
                        // Only the primary wall's group pill uses the live pill state and accepts
                        // gestures.
                        val isPrimaryGroup = gid == primaryWall.processorGroupID
                        with(density) {
                            val centerX = (left + right) / 2f
                            val centerY = (top + bottom) / 2f
                            // The primary group's pill uses the live pill state; other groups use
                            // the offsets and scale stored on their own primary wall.
                            val pillOX: Float
                            val pillOY: Float
                            val scaleLive: Float
                            if (isPrimaryGroup) {
                                // The pill is aligned to the canvas centre, so subtracting half
                                // the canvas size moves its centre onto the group's centre before
                                // the stored offset is added. For example, a group centred at
                                // (300, 200) on an 800×600 canvas gets a translation of (-100,
                                // -100) plus the offset.
                                pillOX = centerX - cW / 2f + (pillCommittedFX * cW + pillDeltaX).toFloat()
                                pillOY = centerY - cH / 2f + (pillCommittedFY * cH + pillDeltaY).toFloat()
                                scaleLive = pillScaleLive
                            } else {
                                // Groups other than the primary one cannot be dragged here, so
                                // their pill uses the stored scale, clamped like the live one.
                                val gScale = gPrimary.pillScale.toFloat().coerceIn(0.3f, 3f)
                                pillOX = centerX - cW / 2f + (gPrimary.pillOffsetFX * cW).toFloat()
                                pillOY = centerY - cH / 2f + (gPrimary.pillOffsetFY * cH).toFloat()
                                scaleLive = gScale
                            }
                            Box(
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .graphicsLayer { translationX = pillOX; translationY = pillOY }
                                    .then(
                                        if (isPrimaryGroup && onPillOffsetChange != null) Modifier
                                            .combinedClickable(
                                                onClick = {},
                                                onDoubleClick = {
                                                    pillCommittedFX = 0.0
                                                    pillCommittedFY = 0.0
                                                    pillDeltaX = 0f
                                                    pillDeltaY = 0f
                                                    onPillRef.value?.invoke(0.0, 0.0)
                                                },
                                            )
                                            .pointerInput(Unit) {
                                                detectMoveOrResize(
                                                    { dx, dy ->
                                                        pillDeltaX += dx
                                                        pillDeltaY += dy
                                                    },
                                                    {
                                                        // The pill's offset is clamped to ±0.5 of the canvas
                                                        // in each direction.
                                                        val newFX = (pillCommittedFX + pillDeltaX / cW).coerceIn(-0.5, 0.5)
                                                        val newFY = (pillCommittedFY + pillDeltaY / cH).coerceIn(-0.5, 0.5)
                                                        pillCommittedFX = newFX
                                                        pillCommittedFY = newFY
                                                        onPillRef.value?.invoke(newFX, newFY)
                                                        pillDeltaX = 0f
                                                        pillDeltaY = 0f
                                                    },
                                                    { d -> pillScaleDelta += d / cW },
                                                    {
                                                        val newScale = (pillCommittedScale.toFloat() + pillScaleDelta).coerceIn(0.3f, 3f).toDouble()
                                                        pillCommittedScale = newScale
                                                        onPillScaleRef.value?.invoke(newScale)
                                                        pillScaleDelta = 0f
                                                    },
                                                    allowOverlayResize,
                                                )
                                            }
                                        else Modifier
                                    )
                                    .clip(RoundedCornerShape(50))
                                    .background(Color(0xFF1A1A1A).copy(alpha = 0.78f))
                                    .padding(horizontal = (24 * scaleLive).dp, vertical = (5 * scaleLive).dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Top,
                                ) {
                                    Text(label, color = Color.White, fontSize = (14 * scaleLive).sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
                                    Text(px, color = Color.White.copy(alpha = 0.8f), fontSize = (10 * scaleLive).sp, fontFamily = FontFamily.Monospace)
                                }
                            }
                        }
                    }
                }
            }

            // Coordinate labels
            if (showCoords) {
                Canvas(Modifier.fillMaxSize()) {
                    drawCoords(active, refPixelsWide, pw, textMeasurer)
                }
            }
        }
    }
}
