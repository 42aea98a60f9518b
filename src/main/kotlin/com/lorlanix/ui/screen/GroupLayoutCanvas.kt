/*
 * Lays out a group of screen walls on a scrollable black canvas, placing each wall at its pixel
 * position and converting every wall-pixel coordinate to canvas pixels by multiplying by pw /
 * refPixelsWide. GroupLayoutCanvas filters the walls, derives the per-panel width pw and the
 * canvas size, then stacks layers in one Box: underlay grid and gap lines, wall grids, processor
 * zones, gap labels, guides, SMPTE bars, logo, titles or group pills, and coordinates, each drawn
 * over the ones before it. Drag state lives in MutableState holders shared by the wall gesture
 * modifiers, tileX and tileY, so wall boxes, titles, pills and gap overlays all follow a drag
 * live. The SMPTE bars, logo and primary group pill each keep a committed offset and scale, seeded
 * from the stored wall, plus a live pixel delta; when a gesture ends the two are folded together
 * and reported through callbacks.
 */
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.lorlanix.models.toFixed
import com.lorlanix.ui.exports.DeadSpaceGap
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.PathEffect
import com.lorlanix.models.PrevizOrientation
import com.lorlanix.ui.exports.groupDeadSpaces
import kotlin.math.max
import kotlin.math.min
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import kotlin.math.ceil
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.lorlanix.ui.screenDisplayName
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import kotlin.math.abs
import kotlin.math.roundToInt
import androidx.compose.ui.graphics.TransformOrigin

/**
 * Renders the group canvas for [walls] and draws nothing when every wall is empty. Sizing comes
 * from the virtual canvas, the primary wall's manual canvas size, the remapped tiles or the walls'
 * extent, in that order of precedence, fitted to containerWidth and containerHeight and multiplied
 * by zoomLevel. The store supplies colours and the full wall list for names and is handed to the
 * wall gesture modifiers; overlay positions and scales leave this function only through the
 * on…Change callbacks.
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
    // Works on copies whose groupPanelCol and groupPanelRow hold the mode-dependent position from
    // effCol and effRow, so every later position, size, snap and label calculation in this
    // function sees the same coordinates; the walls passed in are not changed.
    val active = walls.filter { !it.isEmpty }.map { w ->
        w.copy(
            groupPanelCol = effCol(producerMode, w),
            groupPanelRow = effRow(producerMode, w),
        )
    }
    // Returning here, before any remember call, means an all-empty group composes nothing at all,
    // not even the black background.
    if (active.isEmpty()) return

    val customColors by store.customColors.collectAsState()
    // Collected as state so the canvas recomposes when walls change; it supplies display names and
    // feeds the tile list.
    val allWalls by store.walls.collectAsState()
    // One measurer shared by the Canvas layers that draw text directly, the processor zone labels
    // and the wall coordinates.
    val textMeasurer = rememberTextMeasurer()

    // ── Drag state ────────────────────────────────────────────────────────────
    val draggingIdState = remember { mutableStateOf<UUID?>(null) }
    // When non-null, every wall whose unitKey equals it moves with the drag; when null, only the
    // wall in draggingIdState moves.
    val draggingGroupIdStrState = remember { mutableStateOf<String?>(null) }
    // Drag offsets in wall-pixel units, the same units as groupPanelCol and groupPanelRow, which
    // is why tileX and tileY add them before scaling.
    val dragCanvasDXState = remember { mutableStateOf(0f) }
    val dragCanvasDYState = remember { mutableStateOf(0f) }
    val dragRawDXState = remember { mutableStateOf(0f) }
    val dragRawDYState = remember { mutableStateOf(0f) }
    val dragScreenDistState = remember { mutableStateOf(0f) }
    // While non-null these replace the computed pw, cW and cH below, so scale and canvas size stay
    // fixed for as long as they are set, even if the walls' extent changes.
    val frozenPwState = remember { mutableStateOf<Float?>(null) }
    val frozenCWState = remember { mutableStateOf<Float?>(null) }
    val frozenCHState = remember { mutableStateOf<Float?>(null) }
    // Delegated read views of the holders above for this body; the holders themselves go to
    // wallGestures, tileX and tileY, which read and write their .value.
    val draggingId by draggingIdState
    val draggingGroupIdStr by draggingGroupIdStrState
    val dragCanvasDX by dragCanvasDXState
    val dragCanvasDY by dragCanvasDYState
    val frozenPw by frozenPwState
    val frozenCW by frozenCWState
    val frozenCH by frozenCHState

    // The reference width that defines the scale: refPixelsWide wall pixels span pw canvas pixels.
    // Coerced to at least 1 so every division by it is defined.
    val refPixelsWide = active.first().pixelsWide.coerceAtLeast(1)
    val primaryWall = active.first()

    // Producer mode ignores the primary wall's manual canvas size, so sizing falls through to the
    // tile or wall extent.
    val overrideW = if (producerMode) null else primaryWall.manualCanvasWidth
    val overrideH = if (producerMode) null else primaryWall.manualCanvasHeight

    // Committed offsets re-initialize from the store whenever the stored value changes;
    // deltas hold the in-progress drag and start at zero.
    var logoCommittedFX by remember(primaryWall.logoOffsetFX) { mutableStateOf(primaryWall.logoOffsetFX) }
    // Same keyed pattern as the X offset: a new stored value replaces any local committed value.
    var logoCommittedFY by remember(primaryWall.logoOffsetFY) { mutableStateOf(primaryWall.logoOffsetFY) }
    // Live drag offset in canvas pixels, added on top of committed fraction × canvas size and
    // reset to zero after each commit.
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
    // Keyed on the stored scale, so a scale changed in the store replaces the local committed
    // value.
    var smpteCommittedScale by remember(primaryWall.smpteScale) { mutableStateOf(primaryWall.smpteScale) }
    var pillCommittedScale by remember(primaryWall.pillScale) { mutableStateOf(primaryWall.pillScale) }
    // Scale change of an in-progress resize, in scale units: a drag across one full canvas width
    // adds 1.0.
    var logoScaleDelta by remember { mutableStateOf(0f) }
    var smpteScaleDelta by remember { mutableStateOf(0f) }
    var pillScaleDelta by remember { mutableStateOf(0f) }

    // Live effective renderer scales for draw and render.
    val logoScaleLive = (logoCommittedScale.toFloat() + logoScaleDelta).coerceIn(0.3f, 3f)
    // Same 0.3..3 clamp as the commit step, so the live preview matches what a release stores.
    // Example: committed 2.8 with a delta of 0.5 shows 3.0 and commits 3.0.
    val smpteScaleLive = (smpteCommittedScale.toFloat() + smpteScaleDelta).coerceIn(0.3f, 3f)
    val pillScaleLive = (pillCommittedScale.toFloat() + pillScaleDelta).coerceIn(0.3f, 3f)

    // The overlay gesture blocks below restart only when the stored offsets or scale change, so
    // they call callbacks through these refs to reach the latest lambdas passed in.
    val onLogoRef = rememberUpdatedState(onLogoOffsetChange)
    val onSmpteRef = rememberUpdatedState(onSmpteOffsetChange)
    val onPillRef = rememberUpdatedState(onPillOffsetChange)
    val onLogoScaleRef = rememberUpdatedState(onLogoScaleChange)
    val onSmpteScaleRef = rememberUpdatedState(onSmpteScaleChange)
    val onPillScaleRef = rememberUpdatedState(onPillScaleChange)

    // Remap mode is used only when requested and at least one wall passed in, empty walls
    // included, has a canvas Y offset or any canvas split; otherwise the normal per-wall layout is
    // drawn even with showCanvasRemap set.
    val canvasRemapActive = showCanvasRemap && walls.any {
        it.groupCanvasY != 0 || it.canvasSplitCol != null || it.canvasSplitRows > 1 || it.canvasSplitCols > 1
    }
    // Rebuilt only when the walls, the full wall list or the remap flag change. It is built
    // whether or not remap mode is active; the sizing helpers read it only in remap mode.
    val canvasTiles = remember(walls, showCanvasRemap, allWalls) { buildCanvasTiles(walls, allWalls) }

    val density = LocalDensity.current

    // ── Canvas sizing ─────────────────────────────────────────────────────────
    val pw = frozenPw ?: computedPanelW(virtualCanvasW, virtualCanvasH, containerWidth, refPixelsWide, containerHeight, zoomLevel, active, overrideW, primaryWall, canvasRemapActive, canvasTiles)
    val cW = frozenCW ?: canvasWidthPx(virtualCanvasW, containerWidth, refPixelsWide, overrideW, primaryWall, canvasRemapActive, canvasTiles, active, pw)
    val cH = frozenCH ?: canvasHeightPx(virtualCanvasH, containerHeight, refPixelsWide, overrideH, primaryWall, canvasRemapActive, canvasTiles, active, pw)

    // Gesture coroutines survive recomposition, so they read the current pw and canvas size
    // through these State refs rather than values captured when they started.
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

    // Shifted copies for the gap overlays only. toInt truncates toward zero, so a live delta of
    // 12.7 moves the overlay copy by 12 wall pixels and -3.9 by -3; the wall boxes use the
    // unrounded delta through tileX and tileY.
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
    // Background and clip apply to the viewport, and both scroll modifiers follow so the inner
    // fixed-size Box can extend past the container and be scrolled.
    val baseModifier = modifier
        .background(Color.Black)
        .clipToBounds()
        .horizontalScroll(hScroll, enabled = !isDragging)
        .verticalScroll(vScroll, enabled = !isDragging)

    // centerContent centres the fixed-size canvas Box in the scroll container instead of pinning
    // it to the top-left.
    val contentAlignment = if (centerContent) Alignment.Center else Alignment.TopStart

    Box(modifier = baseModifier, contentAlignment = contentAlignment) {
        // The canvas itself: a Box of exactly cW × cH pixels, converted to dp, in which every
        // layer below is placed with pixel offsets from its top-left corner.
        Box(
            modifier = Modifier
                .then(with(density) { Modifier.width(cW.toDp()).height(cH.toDp()) }),
            contentAlignment = Alignment.TopStart,
        ) {
            // First layer, under the walls: grid, manual-size outline and gap lines, drawn from
            // the drag-shifted overlay copies.
            Canvas(Modifier.fillMaxSize()) {
                drawCanvasUnderlay(pw, overrideW, overrideH, refPixelsWide, showGapSpacing, activeForOverlay)
            }

            if (canvasRemapActive) {
                // Each tile is drawn from a copy of its source wall that carries only the tile's
                // panel and row counts and half-row flags, so a split wall appears as several
                // smaller grids.
                canvasTiles.forEach { tile ->
                    val wallPanelW = pw * tile.sourceWall.pixelsWide / refPixelsWide
                    val tileWall = tile.sourceWall.copy(
                        widthPanels = tile.displayPanels,
                        heightRows = tile.displayRows,
                        firstRowHalf = tile.firstRowHalf,
                        lastRowHalf = tile.lastRowHalf,
                    )
                    val gridW = wallPanelW * tile.displayPanels
                    // Height is panel width × panel aspect × panels down, read from the tile copy
                    // so it reflects the tile's own rows.
                    val gridH = wallPanelW * tileWall.panelAspect.toFloat() * tileWall.heightPanels.toFloat()
                    // A tile follows the drag when its source wall is the dragged wall or belongs
                    // to the dragged unit, so all tiles of a split wall move together.
                    val tileDragging = draggingId == tile.sourceWall.id ||
                        (draggingGroupIdStr != null && unitKey(producerMode, tile.sourceWall) == draggingGroupIdStr)
                    val dxPix = if (tileDragging) dragCanvasDX else 0f
                    val dyPix = if (tileDragging) dragCanvasDY else 0f
                    // canvasX and canvasY are in wall pixels; the drag delta is added before
                    // scaling so both are in the same units.
                    val posX = (tile.canvasX + dxPix) / refPixelsWide * pw
                    val posY = (tile.canvasY + dyPix) / refPixelsWide * pw
                    with(density) {
                        // Offset comes first so the size, border and gestures all apply at the
                        // tile's position. Continuation tiles get a cyan outline, and with
                        // interactive off no gesture modifiers are attached, so the tile neither
                        // reports clicks nor can be dragged.
                        val tileModifier = Modifier
                            .offset(x = posX.toDp(), y = posY.toDp())
                            .width(gridW.toDp())
                            .height(gridH.toDp())
                            .then(if (tile.isContinuationTile) Modifier.border(1.5.dp, Color.Cyan.copy(alpha = 0.55f)) else Modifier)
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
                            // The grid is non-interactive, so pointer input is handled only by the
                            // tile modifier around it.
                            ScreenGridView(wall = tileWall, panelW = wallPanelW, showPanelLabels = showPanelLabels, simplifiedPanels = simplifiedPanels, interactive = false, customColors = customColors)
                            // In remap mode each tile carries its own title here, because the
                            // separate title layer further down is skipped.
                            if (showTitles) TileLabel(tile.label, pw)
                        }
                    }
                }
            } else {
                // Normal layout: one box per active wall at its possibly drag-shifted position.
                active.forEach { w ->
                    val wallPanelW = pw * w.pixelsWide / refPixelsWide
                    // Width also scales by effectivePanelWidthRatio; the title layer and the group
                    // pill bounds repeat these width and height formulas, so all three must change
                    // together.
                    val gridW = wallPanelW * w.widthPanels * w.effectivePanelWidthRatio.toFloat()
                    val gridH = wallPanelW * w.panelAspect.toFloat() * w.heightPanels.toFloat()
                    val isThisDragging = draggingId == w.id ||
                        (draggingGroupIdStr != null && unitKey(producerMode, w) == draggingGroupIdStr)
                    val wallIdStr = w.id.toString()
                    // A wall counts as selected when it is the selected wall or shares a processor
                    // group with it, so a selected group is outlined as a whole.
                    val isSelected = selectedWallId != null && (
                        wallIdStr == selectedWallId ||
                            (w.processorGroupID != null &&
                             active.any { it.processorGroupID == w.processorGroupID && it.id.toString() == selectedWallId })
                        )
                    // tileX and tileY read the drag holders directly, so the same shift applies
                    // here, in the title layer and in the pill bounds.
                    val posX = tileX(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDXState, w)
                    val posY = tileY(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDYState, w)
                    with(density) {
                        // Dragging wins over selection, so a selected wall being dragged shows the
                        // white drag outline instead of the selection outline.
                        val borderMod = when {
                            isThisDragging -> Modifier.border(1.5.dp, Color.White.copy(alpha = 0.9f))
                            isSelected     -> Modifier.border(2.dp, Color(0xFF7B4FD9), RoundedCornerShape(2.dp))
                            else           -> Modifier
                        }
                        // Offset comes first so size, border and gestures apply at the wall's
                        // position; with interactive off no gestures are attached.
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
                                // The tilt is on the inner box only, so the outer box's border and
                                // gesture area stay flat over the wall's layout rectangle.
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
                    // Drawn over the walls at their stored positions; see drawProcessorZoneLines
                    // for when any lines appear.
                    drawProcessorZoneLines(active, refPixelsWide, pw, textMeasurer)
                }
            }

            // Gap/spacing overlay
            if (showGapSpacing && activeForOverlay.size > 1) {
                // A horizontal gap needs two walls; vertical gaps are also measured from the
                // canvas top, so a single wall can still get one.
                HorizontalDeadSpaceOverlay(activeForOverlay, pw, refPixelsWide, useMetric)
            }
            if (showGapSpacing && activeForOverlay.isNotEmpty()) {
                VerticalGapOverlay(activeForOverlay, pw, refPixelsWide, useMetric)
            }

            // Guide lines
            if (showGuideLines) {
                Canvas(Modifier.fillMaxSize()) { drawGuideCrosshairs() }
            }

            // SMPTE bars
            if (showSmpte) {
                // Shift in canvas pixels: committed fraction × canvas size plus the live delta.
                // Example: FX 0.1 with cW 1000 and a live delta of 25 gives 125.
                val smpteShiftX = (smpteCommittedFX * cW + smpteDeltaX).toFloat()
                val smpteShiftY = (smpteCommittedFY * cH + smpteDeltaY).toFloat()
                // The bars are drawn on a full-canvas layer and moved by a graphics-layer
                // translation, so drawSmpteBars always lays them out against the whole canvas
                // size.
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { translationX = smpteShiftX; translationY = smpteShiftY },
                ) { drawSmpteBars(smpteScaleLive) }
                // The gesture surface exists only when a callback is supplied, and it covers the
                // whole canvas rather than just the bars.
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
                            .pointerInput(primaryWall.smpteOffsetFX, primaryWall.smpteOffsetFY, primaryWall.smpteScale) {
                                // The four lambdas, in order, accumulate a move delta, commit it,
                                // accumulate a scale delta and commit that; allowOverlayResize is
                                // passed through unchanged.
                                detectMoveOrResize(
                                    { dx, dy ->
                                        smpteDeltaX += dx
                                        smpteDeltaY += dy
                                    },
                                    {
                                        // Converts the pixel delta to a fraction of the current
                                        // canvas size and clamps it to ±1. Example: committed 0.2,
                                        // delta 300 px and cW 1000 give 0.5; a delta of 1000 would
                                        // give 1.2, stored as 1.0.
                                        val newFX = (smpteCommittedFX + smpteDeltaX / cWRef.value).coerceIn(-1.0, 1.0)
                                        val newFY = (smpteCommittedFY + smpteDeltaY / cHRef.value).coerceIn(-1.0, 1.0)
                                        // The local committed value is set before the callback, so
                                        // the bars stay where they were dropped even if the store
                                        // does not send the value back.
                                        smpteCommittedFX = newFX
                                        smpteCommittedFY = newFY
                                        onSmpteRef.value?.invoke(newFX, newFY)
                                        // Zeroing the deltas after the commit keeps the shift from
                                        // counting the same drag twice.
                                        smpteDeltaX = 0f
                                        smpteDeltaY = 0f
                                    },
                                    { d -> smpteScaleDelta += d / cWRef.value },
                                    {
                                        // The scale delta was accumulated as drag distance over
                                        // canvas width, so it is independent of zoom. Example:
                                        // committed 1.0 with a delta of 0.25 gives 1.25; committed
                                        // 2.8 with 0.5 gives 3.0 after the clamp.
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
                // Same committed-plus-delta shift as the SMPTE bars, in canvas pixels.
                val logoShiftX = (logoCommittedFX * cW + logoDeltaX).toFloat()
                val logoShiftY = (logoCommittedFY * cH + logoDeltaY).toFloat()
                with(density) {
                    // The logo is anchored top-centre and translated before its padding and size
                    // limits, so the whole padded box moves with the drag; ContentScale.Fit keeps
                    // its aspect inside the width and height caps.
                    Image(
                        bitmap = logoImageBitmap,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .graphicsLayer { translationX = logoShiftX; translationY = logoShiftY }
                            .padding(top = (cH * OverlayGeometry.LOGO_TOP_FRAC).toDp())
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
                                    .pointerInput(primaryWall.logoOffsetFX, primaryWall.logoOffsetFY, primaryWall.logoScale) {
                                        // Keys restart the gesture when the stored logo offset or
                                        // scale changes; the lambdas read cWRef and cHRef for the
                                        // current canvas size.
                                        detectMoveOrResize(
                                            { dx, dy ->
                                                logoDeltaX += dx
                                                logoDeltaY += dy
                                            },
                                            {
                                                // The logo's range is narrower than the bars': X
                                                // within ±0.45 and Y from -0.25 to 0.75 of the
                                                // canvas. Example: FY 0.6 with a delta of 300 px and
                                                // cH 1000 gives 0.9, stored as 0.75.
                                                val newFX = (logoCommittedFX + logoDeltaX / cWRef.value).coerceIn(-0.45, 0.45)
                                                val newFY = (logoCommittedFY + logoDeltaY / cHRef.value).coerceIn(-0.25, 0.75)
                                                logoCommittedFX = newFX
                                                logoCommittedFY = newFY
                                                onLogoRef.value?.invoke(newFX, newFY)
                                                logoDeltaX = 0f
                                                logoDeltaY = 0f
                                            },
                                            { d -> logoScaleDelta += d / cWRef.value },
                                            {
                                                // Same fold and 0.3..3 clamp as the bars' scale
                                                // commit.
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
                // Walls in mirror mode are skipped here; they get one combined label per processor
                // group below.
                active.filter { !it.groupMirrorMode }.forEach { w ->
                    val wallPanelW = pw * w.pixelsWide / refPixelsWide
                    // Same size formulas as the wall boxes, so each title box covers exactly its
                    // wall's rectangle.
                    val gridW = wallPanelW * w.widthPanels * w.effectivePanelWidthRatio.toFloat()
                    val gridH = wallPanelW * w.panelAspect.toFloat() * w.heightPanels.toFloat()
                    val posX = tileX(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDXState, w)
                    val posY = tileY(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDYState, w)
                    val labelText = tileLabelFor(producerMode, allWalls, w)
                    // The label's corner depends on the orientation, and the box gets the same
                    // tilt as the wall grid, so the label sits on the tilted face.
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
                    // The bounding box is built from live positions, so during a drag the pill or
                    // label follows the walls.
                    val top = groupWalls.minOf { tileY(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDYState, it) }
                    // Right and bottom edges repeat the wall boxes' width and height formulas.
                    val right = groupWalls.maxOf { tileX(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDXState, it) + (pw * it.pixelsWide / refPixelsWide) * it.widthPanels * it.effectivePanelWidthRatio.toFloat() }
                    val bottom = groupWalls.maxOf { tileY(refPixelsWide, pw, draggingIdState, draggingGroupIdStrState, producerMode, dragCanvasDYState, it) + (pw * it.pixelsWide / refPixelsWide) * it.panelAspect.toFloat() * it.heightPanels.toFloat() }
                    if (producerMode) {
                        // Producer mode: one label over the group's bounding box.
                        val label = tileLabelFor(producerMode, allWalls, gPrimary)
                        // Producer mode shows the primary wall's label in a box covering the whole
                        // group, with no pill or gestures.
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
                        // The names line uses the full wall list by id, falling back to the copy's
                        // own name, joined with " + ", so walls named TL and TC give "TL + TC".
                        // The pixel size under it comes from ProcessorGroup for these walls.
                        val pg = ProcessorGroup(gid, groupWalls)
                        val groupPixelW = pg.canvasPixelWidth
                        val groupPixelH = pg.canvasPixelHeight
                        val px = "${groupPixelW}×${groupPixelH}"
                        // Only the primary wall's group uses the local pill state and gestures;
                        // other pills are placed read-only from their own primary wall's stored
                        // values.
                        val isPrimaryGroup = gid == primaryWall.processorGroupID
                        with(density) {
                            // Centre of the group bounding box in canvas pixels.
                            val centerX = (left + right) / 2f
                            val centerY = (top + bottom) / 2f
                            // The primary group's pill uses the live pill state; other groups use
                            // the offsets and scale stored on their own primary wall.
                            val pillOX: Float
                            val pillOY: Float
                            val scaleLive: Float
                            if (isPrimaryGroup) {
                                // The pill is centre-aligned in the canvas, so subtracting half
                                // the canvas size moves it onto the group centre before the stored
                                // offset is added. Example: cW 1000, group centre x 300, FX 0.05
                                // and no drag give 300 - 500 + 50 = -150.
                                pillOX = centerX - cW / 2f + (pillCommittedFX * cW + pillDeltaX).toFloat()
                                pillOY = centerY - cH / 2f + (pillCommittedFY * cH + pillDeltaY).toFloat()
                                scaleLive = pillScaleLive
                            } else {
                                pillOX = centerX - cW / 2f + (gPrimary.pillOffsetFX * cW).toFloat()
                                pillOY = centerY - cH / 2f + (gPrimary.pillOffsetFY * cH).toFloat()
                                // Clamped to the same 0.3..3 range as the live scale, since this
                                // value comes straight from the wall.
                                scaleLive = gPrimary.pillScale.toFloat().coerceIn(0.3f, 3f)
                            }
                            // Aligned to the canvas centre and then translated, so the gesture
                            // area, clip and background all move together with the pill.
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
                                            .pointerInput(primaryWall.pillOffsetFX, primaryWall.pillOffsetFY, primaryWall.pillScale) {
                                                // Same move-and-resize pattern as the bars and logo,
                                                // keyed on the primary wall's stored pill values.
                                                detectMoveOrResize(
                                                    { dx, dy ->
                                                        pillDeltaX += dx
                                                        pillDeltaY += dy
                                                    },
                                                    {
                                                        // Pill offsets are limited to ±0.5 of the canvas
                                                        // size.
                                                        val newFX = (pillCommittedFX + pillDeltaX / cWRef.value).coerceIn(-0.5, 0.5)
                                                        val newFY = (pillCommittedFY + pillDeltaY / cHRef.value).coerceIn(-0.5, 0.5)
                                                        pillCommittedFX = newFX
                                                        pillCommittedFY = newFY
                                                        onPillRef.value?.invoke(newFX, newFY)
                                                        pillDeltaX = 0f
                                                        pillDeltaY = 0f
                                                    },
                                                    { d -> pillScaleDelta += d / cWRef.value },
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
                                // Padding and both font sizes scale with scaleLive, so a scale of
                                // 2 gives 48 dp horizontal padding and 28 sp names.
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
                    // Drawn last, over every other layer, at each wall's stored position rather
                    // than its drag-shifted one.
                    drawWallCoordinates(active, refPixelsWide, pw, textMeasurer)
                }
            }
        }
    }
}

/*
 * Top-level drawing and formatting helpers for the group layout canvas: the SMPTE
 * colour-bar test pattern and the formatting of physical dead-space gap lengths.
 */

private fun DrawScope.drawSmpteBars(sizeScale: Float = 1f) {
    // Bar colours are taken in table order, one per bar from left to right.
    val barArgb = intArrayOf(
        0xFFBFBFBF.toInt(), 0xFFBFBF00.toInt(), 0xFF00BFBF.toInt(), 0xFF00BF00.toInt(),
        0xFFBF00BF.toInt(), 0xFFBF0000.toInt(), 0xFF0000BF.toInt(),
    )
    // A strip 45% of the canvas width × sizeScale is split into seven equal bars, with a pluge row
    // beneath whose height is a fixed ratio of the bar height. Example: width 1000 at scale 1
    // gives a 450 px strip and bars about 64.3 px wide.
    val gW = size.width; val gH = size.height
    val stripW = gW * 0.45f * sizeScale; val barW = stripW / 7f
    val stripH = barW * OverlayGeometry.BAR_ASPECT; val plugeH = stripH * OverlayGeometry.PLUGE_RATIO
    // The strip is centred horizontally, and bars plus pluge row together are centred vertically
    // on SMPTE_CENTER_Y_FRAC of the canvas height.
    val stripX = gW / 2f - stripW / 2f; val stripY = gH * OverlayGeometry.SMPTE_CENTER_Y_FRAC - (stripH + plugeH) / 2f
    barArgb.forEachIndexed { i, c ->
        drawRect(Color(c), Offset(stripX + i * barW, stripY), Size(barW, stripH))
    }
    // Fourteen grey steps under the bars, from black at i = 0 (v = 0) to white at i = 13 (v = 1).
    for (i in 0 until 14) {
        val v = i / 13f
        drawRect(Color(v, v, v), Offset(stripX + i * stripW / 14f, stripY + stripH), Size(stripW / 14f, plugeH))
    }
    // Faint outlines around the bar strip and the grey row.
    drawRect(Color.White.copy(alpha = 0.25f), Offset(stripX, stripY), Size(stripW, stripH), style = Stroke(0.5f))
    drawRect(Color.White.copy(alpha = 0.18f), Offset(stripX, stripY + stripH), Size(stripW, plugeH), style = Stroke(0.5f))
}

// ══════════════════════════════════════════════════════════════════════════════


fun formatGapPhys(gap: DeadSpaceGap, useMetric: Boolean): String =
    if (useMetric) {
        // Metric: a gap of 1000 mm or more is shown in metres through toFixed(2), shorter gaps in
        // centimetres through toFixed(1). Example: 2000 mm gives 2 with an m suffix; 500 mm gives
        // 50 with a cm suffix.
        if (gap.physMM >= 1000) "${(gap.physMM / 1000).toFixed(2)}m" else "${(gap.physMM / 10).toFixed(1)}cm"
    } else {
        // Imperial: 12 inches or more is shown in feet with a ' suffix, shorter gaps in inches
        // with a " suffix. Example: 24 in gives 2 feet.
        if (gap.physIn >= 12) "${(gap.physIn / 12).toFixed(1)}'" else "${gap.physIn.toFixed(2)}\""
    }

// Draws markers and px/physical-size labels for the horizontal dead-space gaps between walls of a group.
@Composable
private fun HorizontalDeadSpaceOverlay(
    walls: List<ScreenWall>,
    pw: Float,
    refPixelsWide: Int,
    useMetric: Boolean = true,
) {
    // Fewer than two walls cannot have a horizontal gap.
    if (walls.size < 2) return
    val density = LocalDensity.current
    // Only horizontal gaps from groupDeadSpaces are handled; vertical ones belong to
    // VerticalGapOverlay.
    val allGaps = groupDeadSpaces(walls).filter { it.isHorizontal }
    if (allGaps.isEmpty()) return

    // The draw lambda is remembered against its inputs, so the Canvas gets the same lambda
    // instance while gaps, scale and walls are unchanged.
    val drawGapMarkers = remember(allGaps, pw, refPixelsWide, walls) {
        { scope: DrawScope ->
            for (gap in allGaps) {
                // Scale from wall pixels to canvas pixels.
                val s = pw / refPixelsWide
                // Gaps whose ids match no wall in the list are skipped.
                val fromW = walls.firstOrNull { it.id.toString() == gap.fromId } ?: continue
                val toW   = walls.firstOrNull { it.id.toString() == gap.toId   } ?: continue
                // The marker spans from the left wall's right edge to the right wall's left edge
                // in canvas pixels; the span comes from the walls' positions, not from the gap's
                // own pixel count.
                val x1    = (fromW.groupPanelCol + fromW.pixelWidth) * s
                val x2    = toW.groupPanelCol * s
                // Gaps narrower than 8 canvas pixels get no marker; the label loop below uses the
                // same test, so markers and labels stay paired.
                if (x2 - x1 < 8f) continue
                // The marker sits at the middle of the rows both walls cover. Example: rows 0..540
                // and 100..640 overlap on 100..540, so the line is at row 320 before scaling.
                val yTop  = maxOf(fromW.groupPanelRow, toW.groupPanelRow)
                val yBot  = minOf(
                    fromW.groupPanelRow + fromW.pixelHeight,
                    toW.groupPanelRow   + toW.pixelHeight,
                )
                val stripH = with(scope) { 6.dp.toPx() }
                // A dashed centre line, a translucent band 6 dp tall around it and two end ticks
                // twice that height.
                scope.drawLine(
                    color = Color.Yellow.copy(alpha = 0.5f),
                    start = Offset(x1,       (yTop + yBot) / 2f * s),
                    end   = Offset(x2,       (yTop + yBot) / 2f * s),
                    strokeWidth = 1f,
                    pathEffect  = PathEffect.dashPathEffect(floatArrayOf(5f, 3f)),
                )
                scope.drawRect(
                    color   = Color.Yellow.copy(alpha = 0.2f),
                    topLeft = Offset(x1, (yTop + yBot) / 2f * s - stripH / 2f),
                    size    = Size(x2 - x1, stripH),
                )
                scope.drawLine(
                    color       = Color.Yellow.copy(alpha = 0.35f),
                    start       = Offset(x1, (yTop + yBot) / 2f * s - stripH),
                    end         = Offset(x1, (yTop + yBot) / 2f * s + stripH),
                    strokeWidth = 1f,
                )
                scope.drawLine(
                    color       = Color.Yellow.copy(alpha = 0.35f),
                    start       = Offset(x2, (yTop + yBot) / 2f * s - stripH),
                    end         = Offset(x2, (yTop + yBot) / 2f * s + stripH),
                    strokeWidth = 1f,
                )
            }
        }
    }
    // All markers are drawn in one Canvas covering the whole canvas box.
    Canvas(modifier = Modifier.fillMaxSize(), onDraw = drawGapMarkers)

    // Labels are separate Text composables placed by offset; this loop repeats the marker geometry
    // and must stay in step with it.
    for (gap in allGaps) {
        val s = pw / refPixelsWide
        val fromW = walls.firstOrNull { it.id.toString() == gap.fromId } ?: continue
        val toW   = walls.firstOrNull { it.id.toString() == gap.toId   } ?: continue
        val x1    = (fromW.groupPanelCol + fromW.pixelWidth) * s
        val x2    = toW.groupPanelCol * s
        if (x2 - x1 < 8f) continue
        val x1Dp  = with(density) { x1.toDp() }
        val midX  = with(density) { ((x1 + x2) / 2f).toDp() }
        val yTop  = maxOf(fromW.groupPanelRow, toW.groupPanelRow)
        val yBot  = minOf(
            fromW.groupPanelRow + fromW.pixelHeight,
            toW.groupPanelRow   + toW.pixelHeight,
        )
        val midY = with(density) { ((yTop + yBot) / 2f * s).toDp() }

        val physText = formatGapPhys(gap, useMetric)
        // Two lines: the gap in pixels, then its physical length.
        val labelText = "${gap.gapPx}px\n$physText"
        // Font grows with pw but stays between 6 and 9 sp. Example: pw 14 gives 7 sp.
        val fontSize = (pw * 0.5f).coerceIn(6f, 9f)

        // Placed 18 dp left of the gap's midpoint but never less than 2 dp past its left end, and
        // 12 dp above the centre line.
        Box(modifier = Modifier.offset(maxOf(x1Dp + 2.dp, midX - 18.dp), midY - 12.dp)) {
            Text(
                text     = labelText,
                modifier = Modifier
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                    .padding(horizontal = 2.dp, vertical = 1.dp),
                color = Color.Yellow,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize   = fontSize.sp,
                    lineHeight = (fontSize * 1.2f).sp,
                    fontFamily = FontFamily.Monospace,
                ),
            )
        }
    }
}

/**
 * Applies a graphicsLayer tilt for previz based on [orientation].
 * - FLOOR, CEILING, ANGLED_LEFT, ANGLED_RIGHT: the 3D tilt of [applyPrevizTilt].
 * - UPRIGHT or not in producer mode: no transform.
 */
private fun Modifier.previzTilt(
    producerMode: Boolean,
    orientation: PrevizOrientation,
): Modifier = if (!producerMode || orientation == PrevizOrientation.UPRIGHT) this
else graphicsLayer {
    applyPrevizTilt(orientation, this)
}

/**
 * Engineering mode always anchors the label bottom-left; in producer mode CEILING moves it to the
 * top-left and ANGLED_RIGHT to the bottom-right, and every other orientation keeps bottom-left.
 */
private fun previzLabelAlignment(
    producerMode: Boolean,
    orientation: PrevizOrientation
): Alignment =
    if (!producerMode) Alignment.BottomStart
    else when (orientation) {
        PrevizOrientation.CEILING -> Alignment.TopStart
        PrevizOrientation.ANGLED_RIGHT -> Alignment.BottomEnd
        else -> Alignment.BottomStart
    }

/**
 * Draws a one-line label in a dark rounded chip at [alignment] inside the full-size parent box.
 * Font is 55% of the panel width in dp, clamped to 7..11 sp; example: panelW 30 px at density 2 is
 * 15 dp, giving 8.25 sp.
 */
@Composable
private fun TileLabel(label: String, panelW: Float, alignment: Alignment = Alignment.BottomStart) {
    val panelWDp = with(LocalDensity.current) { panelW.toDp() }
    val fontSize = (panelWDp * 0.55f).value.coerceIn(7f, 11f).sp
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = alignment) {
        Text(
            text = label,
            modifier = Modifier
                .padding(4.dp)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(3.dp))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            color = Color.White.copy(alpha = 0.85f),
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = fontSize,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif
            )
        )
    }
}

// Draws a line with end ticks across each horizontal gap between two walls, at the middle of their vertical overlap.
private fun DrawScope.drawHorizontalDeadSpaceLines(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    pw: Float
) {
    // Gaps and positions come from the walls passed in; during a drag these are the overlay
    // copies, so the lines move with the dragged walls.
    val gaps = groupDeadSpaces(active).filter { it.isHorizontal }
    if (gaps.isEmpty()) return
    val scale = pw / refPixelsWide
    val lineColor = Color(0xFFFFEB3B).copy(alpha = 0.7f)
    for (g in gaps) {
        val from = active.firstOrNull { it.id.toString() == g.fromId } ?: continue
        val to = active.firstOrNull { it.id.toString() == g.toId } ?: continue
        val x1 = (from.groupPanelCol + from.pixelWidth) * scale
        val x2 = to.groupPanelCol * scale
        // Gaps under 2 canvas pixels are not drawn here, a lower limit than the 8 px used by the
        // labelled overlay.
        if (x2 - x1 < 2f) continue
        val oTop = max(from.groupPanelRow, to.groupPanelRow)
        val oBot = min(from.groupPanelRow + from.pixelHeight, to.groupPanelRow + to.pixelHeight)
        val midY = (oTop + oBot) / 2f * scale
        // Ticks reach 40% of the shared overlap height above and below the line, capped at 16 px.
        // Example: an overlap of 100 rows at scale 0.3 gives 30 × 0.4 = 12.
        val tickH = min(16f, (oBot - oTop) * scale * 0.4f)
        drawLine(lineColor, Offset(x1, midY), Offset(x2, midY), 1.2f)
        drawLine(lineColor, Offset(x1, midY - tickH), Offset(x1, midY + tickH), 1.2f)
        drawLine(lineColor, Offset(x2, midY - tickH), Offset(x2, midY + tickH), 1.2f)
    }
}

/**
 * Adds pixel and physical-length labels for each gap from computeVerticalGaps: for a wall with
 * nothing above, the gap from the canvas top; otherwise the gap to the chosen wall above. The
 * lines are drawn by drawVerticalGapLines in the underlay, and the placement here mirrors that
 * geometry.
 */
@Composable
private fun VerticalGapOverlay(
    walls: List<ScreenWall>,
    pw: Float,
    refPixelsWide: Int,
    useMetric: Boolean = true
) {
    // An empty gap list means no labels at all.
    val gaps = computeVerticalGaps(walls)
    if (gaps.isEmpty()) return

    val density = LocalDensity.current
    // Scale from wall pixel coordinates to canvas pixels.
    val refToCanvasScale = pw / refPixelsWide
    // Font grows with pw and stays between 6 and 9 sp, matching the horizontal gap labels.
    val fontSize = (pw * 0.50f).coerceIn(6f, 9f).sp

    for (info in gaps) {
        val wall = info.wall

        // panelWidthMM divided by pixelsWide; coerceAtLeast keeps the division defined for a zero
        // pixel count.
        val pitchMm = wall.panelWidthMM / wall.pixelsWide.coerceAtLeast(1)
        // Same cap size as drawVerticalGapLines, so each label starts 2 px to the right of the
        // cap's right end.
        val tickW = min(16f, wall.pixelWidth * refToCanvasScale * 0.25f)
        val topY = wall.groupPanelRow * refToCanvasScale

        // ── Top gap — measured at this wall's x position ──
        val tpx = info.topGapPx
        // Set only when no wall lies above this one and its top is below the canvas top.
        if (tpx != null) {
            val xCenterPx = (wall.groupPanelCol + wall.pixelWidth / 2f) * refToCanvasScale

            val labelXDp = with(density) { (xCenterPx + tickW / 2f + 2f).toDp() }
            // Centred on the line from the canvas top to the wall top, raised 8 dp.
            val labelYDp = with(density) { (topY / 2f).toDp() } - 8.dp

            // The pixel gap and this wall's pitch are wrapped in a DeadSpaceGap so formatGapPhys
            // formats them like the horizontal gap labels.
            val gap = DeadSpaceGap("", "", "", "", tpx, pitchMm, false)
            val physStr = formatGapPhys(gap, useMetric)

            Box(modifier = Modifier.offset(x = labelXDp, y = labelYDp)) {
                Text(
                    text = "${tpx}px\n$physStr",
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                        .padding(horizontal = 2.dp, vertical = 1.dp),
                    color = Color.Yellow,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = fontSize,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = fontSize * 1.2f
                    )
                )
            }
        }

        // ── Gap above — use overlap-group center x when known ──
        val apx = info.aboveGapPx
        // Set when a wall above was found with space between it and this wall.
        if (apx != null) {
            // The label column follows the centre of the overlap with the wall above, so it sits
            // beside the drawn line.
            val xCenterPx = (info.aboveOverlapCenterCol ?: (wall.groupPanelCol + wall.pixelWidth / 2f)) * refToCanvasScale
            // Bottom edge of the wall above, in canvas pixels.
            val aboveY = topY - apx * refToCanvasScale

            val labelXDp = with(density) { (xCenterPx + tickW / 2f + 2f).toDp() }
            // midpoint of the gap between the wall above and this wall's top
            val labelYDp = with(density) { ((aboveY + topY) / 2f).toDp() } - 8.dp

            val gap = DeadSpaceGap("", "", "", "", apx, pitchMm, false)
            val physStr = formatGapPhys(gap, useMetric)

            Box(modifier = Modifier.offset(x = labelXDp, y = labelYDp)) {
                Text(
                    text = "${apx}px\n$physStr",
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                        .padding(horizontal = 2.dp, vertical = 1.dp),
                    color = Color.Yellow,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = fontSize,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = fontSize * 1.2f
                    )
                )
            }
        }
    }
}

/** Draws the faint panel-pitch grid across the whole canvas. */
private fun DrawScope.drawBackgroundGrid(panelW: Float) {
    // At 4 px or less per panel the grid is skipped.
    if (panelW <= 4f) return
    val lineColor  = Color.White.copy(alpha = 0.06f)
    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f)
    // One extra line count plus the inclusive range carries the grid past the far edges. Example:
    // width 1000 with panelW 64 gives ceil(15.6) + 1 = 17, so lines at 0 through 17 × 64.
    val cols = ceil(size.width  / panelW).toInt() + 1
    val rows = ceil(size.height / panelW).toInt() + 1
    for (c in 0..cols) drawLine(lineColor, Offset(c * panelW, 0f), Offset(c * panelW, size.height), 0.5f, pathEffect = dashEffect)
    for (r in 0..rows) drawLine(lineColor, Offset(0f, r * panelW), Offset(size.width, r * panelW), 0.5f, pathEffect = dashEffect)
}

/** Draws the dashed processor zone boundaries and zone labels for a multi-processor group. */
private fun DrawScope.drawProcessorZoneLines(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    panelW: Float,
    measurer: TextMeasurer,
) {
    // No zones for a single wall, a mirrored group, walls with no processor group, or a group
    // whose base processor count is 1 or less.
    if (active.size <= 1) return
    if (active.first().groupMirrorMode) return

    val groupID       = active.first().processorGroupID ?: return
    // Only the first wall's group id is used, and every active wall is passed into ProcessorGroup
    // with it.
    val pg            = ProcessorGroup(groupID, active)
    if (pg.baseProcessorCount <= 1) return

    // Group extent in wall pixels, from the walls' far edges.
    val canvasPixelW = active.maxOfOrNull { it.groupPanelCol + it.pixelWidth  } ?: return
    val canvasPixelH = active.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: return
    if (canvasPixelW <= 0 || canvasPixelH <= 0) return

    val processor = active.first().processorType
    val maxPW     = processor.maxPixelWidth
    val maxPH     = processor.maxPixelHeight
    // Zone counts round up, so any overflow starts a new zone. Example: 5000 pixels wide with
    // maxPixelWidth 3840 gives 2 zone columns.
    val wZones    = ceil(canvasPixelW.toDouble() / maxPW).toInt()
    val hZones    = ceil(canvasPixelH.toDouble() / maxPH).toInt()

    val zoneColor  = Color.Yellow.copy(alpha = 0.9f)
    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f), 0f)
    val lineW      = 2.5f

    // A manual split pixel is honoured only with exactly two zone columns; with more, every
    // boundary is a multiple of the processor width.
    val splitPx: Int? = if (wZones == 2) active.firstOrNull()?.groupSplitPx else null

    val zoneScale = panelW / refPixelsWide
    // Vertical boundaries between zone columns; none when there is only one column.
    for (zc in 1 until wZones) {
        val pxLine = wSplitPixel(splitPx, maxPW, zc) * zoneScale
        drawLine(zoneColor, Offset(pxLine, 0f), Offset(pxLine, size.height), lineW, pathEffect = dashEffect)
    }
    // Horizontal boundaries are always multiples of the processor's maximum height.
    for (zr in 1 until hZones) {
        val py = zr.toFloat() * maxPH * zoneScale
        drawLine(zoneColor, Offset(0f, py), Offset(size.width, py), lineW, pathEffect = dashEffect)
    }

    // Label size follows panelW, clamped to 9..14 sp.
    val labelStyle = TextStyle(color = Color.Yellow.copy(alpha = 0.7f), fontSize = panelW.coerceIn(9f, 14f).sp, fontFamily = FontFamily.Monospace)
    for (zr in 0 until hZones) for (zc in 0 until wZones) {
        val px     = if (zc == 0) 0f else wSplitPixel(splitPx, maxPW, zc) * zoneScale
        val py     = zr.toFloat() * maxPH * zoneScale
        // Zones are numbered row by row: with 2 columns and 2 rows, the top row is P1 and P2 and
        // the next is P3 and P4.
        val number = zr * wZones + zc + 1
        drawText(measurer.measure("P$number", labelStyle), topLeft = Offset(px + 4f, py + 4f))
    }
}

/**
 * Labels each wall's top-left corner with its (groupPanelCol, groupPanelRow) in wall pixels on a
 * dark rounded chip. Text sits 4 px inside the corner, and the chip extends 3 px beyond the
 * measured text on every side.
 */
private fun DrawScope.drawWallCoordinates(
    active: List<ScreenWall>,
    refPixelsWide: Int,
    panelW: Float,
    measurer: TextMeasurer,
) {
    val textColor = Color.White.copy(alpha = 0.92f)
    // Font follows panelW, clamped to 8..12 sp.
    val fontSize  = (panelW * 0.45f).coerceIn(8f, 12f)
    val style     = TextStyle(textColor, fontSize = fontSize.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    val pad       = 3f
    for (w in active) {
        val px     = w.groupPanelCol.toFloat() / refPixelsWide * panelW
        val py     = w.groupPanelRow.toFloat() / refPixelsWide * panelW
        val result = measurer.measure("(${w.groupPanelCol}, ${w.groupPanelRow})", style = style)
        drawRoundRect(
            Color.Black.copy(alpha = 0.65f),
            topLeft      = Offset(px + 4f - pad, py + 4f - pad),
            size         = Size(result.size.width + pad * 2, result.size.height + pad * 2),
            cornerRadius = CornerRadius(pad, pad),
        )
        drawText(result, topLeft = Offset(px + 4f, py + 4f))
    }
}

/**
 * Turns each non-empty wall into one or more CanvasTile entries for remap mode, positioned in wall
 * pixels. Cases are tested in order, so a valid canvasSplitCol takes precedence over row splits,
 * and row splits over column splits.
 */
private fun buildCanvasTiles(walls: List<ScreenWall>, allWalls: List<ScreenWall>): List<CanvasTile> {
    val tiles = mutableListOf<CanvasTile>()
    walls.forEach { wall ->
        if (wall.isEmpty) return@forEach
        // One display name per wall; split tiles extend it with Pt.2, R2… or C2….
        val dispName = screenDisplayName(wall, allWalls)
        when {
            // ── Horizontal split: two side-by-side tiles ──────────────────
            wall.canvasSplitCol != null && wall.canvasSplitCol!! > 0 && wall.canvasSplitCol!! < wall.widthPanels -> {
                // Reached only when the split column lies strictly inside the wall, from 1 to
                // widthPanels - 1; otherwise the later cases apply.
                val splitCol = wall.canvasSplitCol!!
                tiles += CanvasTile(
                    key        = "${wall.id}-p1",
                    wallId     = wall.id,
                    source     = wall,
                    panelCol   = wall.groupPanelCol,
                    panelRow   = wall.groupCanvasY,
                    widthPanels = splitCol,
                    label      = dispName,
                    isContinuationTile  = false
                )
                // The second part starts after the first part's panels plus the extra split
                // offset. Example: groupPanelCol 0, splitCol 4, pixelsWide 128 and offset 64 give
                // 576.
                tiles += CanvasTile(
                    key        = "${wall.id}-p2",
                    wallId     = wall.id,
                    source     = wall,
                    panelCol   = wall.groupPanelCol + splitCol * wall.pixelsWide + wall.canvasSplitOffsetX,
                    panelRow   = wall.groupCanvasY + wall.canvasSplitOffsetY,
                    widthPanels = wall.widthPanels - splitCol,
                    label      = "$dispName Pt.2",
                    isContinuationTile  = true
                )
            }
            // ── Row split: N stacked row-band tiles ───────────────────────
            wall.canvasSplitRows > 1 -> {
                val n = wall.canvasSplitRows
                // Panels are shared out by rounding up, so the last band takes the remainder.
                // Example: 10 panels in 3 bands give 4, 4 and 2.
                val colsPerRow = ceil(wall.widthPanels.toDouble() / n).toInt()
                // Use effective canvas row as base Y so splits anchor at the wall's
                // canvas position; fall back to groupPanelRow when Y=0.
                val baseRow = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                // Each band is placed one wall pixelHeight plus canvasRowSpacingY below the
                // previous one.
                repeat(n) { rowIdx ->
                    val startCol = rowIdx * colsPerRow
                    val thisCols = minOf(colsPerRow, wall.widthPanels - startCol)
                    // A band with no panels left is skipped. Example: 4 panels in 3 bands give 2,
                    // 2 and an empty third band that produces no tile.
                    if (thisCols <= 0) return@repeat
                    // Insert logical row-gap spacing between stacked tiles
                    tiles += CanvasTile(
                        key        = "${wall.id}-r$rowIdx",
                        wallId     = wall.id,
                        source     = wall,
                        panelCol   = wall.groupPanelCol,
                        panelRow   = baseRow + rowIdx * (wall.pixelHeight + wall.canvasRowSpacingY),
                        widthPanels = thisCols,
                        label      = if (rowIdx == 0) dispName else "$dispName R${rowIdx + 1}",
                        isContinuationTile  = rowIdx > 0
                    )
                }
            }
            // ── Column split: N vertical-strip tiles ──────────────────────
            wall.canvasSplitCols > 1 -> {
                val n = wall.canvasSplitCols
                // Rows are shared by integer division with at least one per band, and the last
                // band takes what is left. Example: 10 rows in 3 bands give 3, 3 and 4.
                val rowsPerBand = maxOf(1, wall.heightRows / n)
                val baseRow = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                repeat(n) { ci ->
                    val startRow = ci * rowsPerBand
                    val thisRows = if (ci == n - 1) wall.heightRows - startRow else rowsPerBand
                    // A last band with no rows left is skipped. Example: 2 rows in 3 bands give 1,
                    // 1 and an empty third band.
                    if (thisRows <= 0) return@repeat
                    // Insert physical spacing between column blocks;
                    // groupPanelCol advances by one band's pixel_width + colSpacingX
                    val colStart = wall.groupPanelCol + ci * (wall.pixelWidth + wall.canvasColSpacingX)
                    // Only the first band keeps the wall's firstRowHalf and only the last keeps
                    // its lastRowHalf; inner bands have neither.
                    tiles += CanvasTile(
                        key         = "${wall.id}-c$ci",
                        wallId      = wall.id,
                        source      = wall,
                        panelCol    = colStart,
                        panelRow    = baseRow,
                        widthPanels = wall.widthPanels,   // full wall width per band
                        label       = if (ci == 0) dispName else "$dispName C${ci + 1}",
                        isContinuationTile   = ci > 0,
                        customHeightRows = thisRows,      // override full heightRows
                        firstRowHalf = (ci == 0) && wall.firstRowHalf,
                        lastRowHalf  = (ci == n - 1) && wall.lastRowHalf
                    )
                }
            }
            // ── Normal wall ──────────────────────────────────────────────────
            else -> {
                // An unsplit wall uses groupCanvasY when it is non-zero and its group row
                // otherwise.
                val effRow = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                tiles += CanvasTile(
                    key        = "${wall.id}-s",
                    wallId     = wall.id,
                    source     = wall,
                    panelCol   = wall.groupPanelCol,
                    panelRow   = effRow,
                    widthPanels = wall.widthPanels,
                    label      = dispName,
                    isContinuationTile  = false
                )
            }
        }
    }
    return tiles
}

/**
 * Draws the layer under the walls: the panel grid, a dashed outline of the manual canvas size when
 * either dimension is set, and, with gap spacing on, the horizontal and vertical gap lines of the
 * drag-shifted walls.
 */
private fun DrawScope.drawCanvasUnderlay(
    pw: Float,
    overrideW: Int?,
    overrideH: Int?,
    refPixelsWide: Int,
    showGapSpacing: Boolean,
    activeForOverlay: List<ScreenWall>
) {

    // ── Grid lines ────────────────────────────────────────────────────
    drawBackgroundGrid(pw)

    // ── Override size bounding box (dashed) ───────────────────────────
    if (overrideW != null || overrideH != null) {
        // A missing override dimension uses the full canvas extent. Example: overrideW 1920 with
        // refPixelsWide 128 and pw 40 gives an outline 600 px wide.
        val bW = if (overrideW != null) overrideW.toFloat() / refPixelsWide * pw else size.width
        val bH = if (overrideH != null) overrideH.toFloat() / refPixelsWide * pw else size.height
        drawRect(
            color = Color.White.copy(alpha = 0.30f),
            topLeft = Offset.Zero,
            size = Size(bW, bH),
            style = Stroke(
                width = 1.5f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f))
            )
        )
    }

    if (showGapSpacing) {
        // ── Horizontal dead-space lines ───────────────────────────────
        if (activeForOverlay.size > 1) {
            drawHorizontalDeadSpaceLines(activeForOverlay, refPixelsWide, pw)
        }

        // ── Vertical gap lines ────────────────────────────────────────
        if (activeForOverlay.isNotEmpty()) {
            drawVerticalGapLines(activeForOverlay, refPixelsWide, pw)
        }
    }
}

/**
 * Two faint diagonals corner to corner and a centred circle whose radius is half the shorter side,
 * so it touches the nearer pair of edges.
 */
private fun DrawScope.drawGuideCrosshairs() {
    val gc = Color.White.copy(alpha = 0.20f)
    drawLine(gc, Offset(0f, 0f), Offset(size.width, size.height), 0.9f)
    drawLine(gc, Offset(0f, size.height), Offset(size.width, 0f), 0.9f)
    drawCircle(gc, minOf(size.width, size.height) / 2f,
        center = Offset(size.width / 2f, size.height / 2f),
        style = Stroke(0.9f))
}

private fun GraphicsLayerScope.applySmpteOffset(smpteOX: Float, smpteOY: Float) {
    translationX = smpteOX
    translationY = smpteOY
}

private fun resetSmpte(
    onSmpteRef: State<((Double, Double) -> Unit)?>,
    smpteCommittedFX: MutableState<Double>,
    smpteCommittedFY: MutableState<Double>,
    smpteDeltaX: MutableState<Float>,
    smpteDeltaY: MutableState<Float>
) {
    smpteCommittedFX.value = 0.0
    smpteCommittedFY.value = 0.0
    smpteDeltaX.value = 0f
    smpteDeltaY.value = 0f
    onSmpteRef.value?.invoke(0.0, 0.0)
}

private fun GraphicsLayerScope.applyLogoOffset(logoOX: Float, logoOY: Float) {
    translationX = logoOX
    translationY = logoOY
}

private fun resetLogo(
    onLogoRef: State<((Double, Double) -> Unit)?>,
    logoCommittedFX: MutableState<Double>,
    logoCommittedFY: MutableState<Double>,
    logoDeltaX: MutableState<Float>,
    logoDeltaY: MutableState<Float>
) {
    logoCommittedFX.value = 0.0
    logoCommittedFY.value = 0.0
    logoDeltaX.value = 0f
    logoDeltaY.value = 0f
    onLogoRef.value?.invoke(0.0, 0.0)
}

private fun screenLabel(allWalls: State<List<ScreenWall>>, wall: ScreenWall) =
    screenDisplayName(wall, allWalls.value)

private fun GraphicsLayerScope.applyPillOffset(pillOX: Float, pillOY: Float) {
    translationX = pillOX
    translationY = pillOY
}

private fun resetPill(
    onPillRef: State<((Double, Double) -> Unit)?>,
    pillCommittedFX: MutableState<Double>,
    pillCommittedFY: MutableState<Double>,
    pillDeltaX: MutableState<Float>,
    pillDeltaY: MutableState<Float>
) {
    pillCommittedFX.value = 0.0
    pillCommittedFY.value = 0.0
    pillDeltaX.value = 0f
    pillDeltaY.value = 0f
    onPillRef.value?.invoke(0.0, 0.0)
}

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
 * Width in pixels of one reference panel ([refPixelsWide] pixels), fitted to the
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
    // Branches are tried in order: virtual canvas, manual width, remap tiles, fit to both
    // container sides, then fit to width alone.
    return when {
        virtualCanvasW != null && virtualCanvasW > 0 || virtualCanvasH != null && virtualCanvasH > 0 -> {
            // Fit-to-viewport: pw such that the virtual canvas fits both
            // element width and available height.
            val byW = if (virtualCanvasW != null && virtualCanvasW > 0)
                // Example: containerWidth 1200, refPixelsWide 128 and virtualCanvasW 3840 give 40.
                containerWidth  * refPixelsWide / virtualCanvasW
            else Float.MAX_VALUE
            // The height fit counts only when the container height is known; otherwise it does not
            // constrain pw.
            val byH = if (virtualCanvasH != null && virtualCanvasH > 0 && containerHeight > 0f)
                containerHeight * refPixelsWide / virtualCanvasH
            else Float.MAX_VALUE
            val raw = (minOf(byW, byH) * zoomLevel).coerceAtLeast(2f)
            // Cap against a per-panel limit so a degenerate input (one wall
            // dwarfs everything else) cannot push pw to Float.MAX_VALUE / inf.
            val maxPxW = active.maxOfOrNull { it.pixelWidth.toFloat() }?.coerceAtLeast(1f) ?: refPixelsWide.toFloat()
            val maxPxH = active.maxOfOrNull { it.pixelHeight.toFloat() }?.coerceAtLeast(1f) ?: refPixelsWide.toFloat()
            val maxPxY = active.maxOfOrNull { it.groupPanelRow + it.pixelHeight }?.toFloat()?.coerceAtLeast(1f) ?: refPixelsWide.toFloat()
            // Example: refPixelsWide 128 and a largest extent of 2000 pixels cap pw at 6400.
            val safePw = min(100_000f * refPixelsWide / maxPxW, min(100_000f * refPixelsWide / maxPxH, 100_000f * refPixelsWide / maxPxY))
            minOf(raw, safePw.coerceAtLeast(2f))
        }
        // The manual width plus the horizontal offset spans the container. Example: container
        // 1200, refPixelsWide 128 and overrideW 3840 give 40 with offset 0, and 32 with offset
        // 960.
        overrideW          != null && overrideW          > 0 -> (containerWidth * refPixelsWide / (overrideW + primaryWall.manualCanvasOffsetX) * zoomLevel).coerceAtLeast(2f)
        canvasRemapActive                                     -> {
            // Right edge of the rightmost tile in wall pixels: tile position plus displayed panels
            // × the source wall's pixelsWide.
            val maxPixX = canvasTiles.maxOfOrNull { it.canvasX + it.displayPanels * it.sourceWall.pixelsWide } ?: refPixelsWide
            if (containerHeight > 0f) {
                // Defaulting to 1 keeps extentRefPanelsH non-zero when there are no tiles.
                val maxPixY = canvasTiles.maxOfOrNull { it.canvasY + it.displayRows * it.sourceWall.pixelsTall } ?: 1
                val extentRefPanelsW  = maxPixX.toFloat() / refPixelsWide
                val extentRefPanelsH = maxPixY.toFloat() / refPixelsWide
                // pw is the smaller of the fits that make the extent fill the height and the
                // width.
                val byH = containerHeight / extentRefPanelsH
                // A zero width extent would make extentRefPanelsW zero, so height alone decides then.
                val byW = if (maxPixX > 0) containerWidth / extentRefPanelsW else byH
                (minOf(byH, byW) * zoomLevel).coerceAtLeast(2f)
            } else {
                // Width-only fit: the extent in reference panels, rounded up. Example: 1000 pixels
                // with refPixelsWide 128 gives 8 columns, so a 1200 px container gives pw 150.
                val bboxCols = (maxPixX + refPixelsWide - 1) / refPixelsWide
                (containerWidth / bboxCols.coerceAtLeast(1) * zoomLevel).coerceAtLeast(2f)
            }
        }
        // Both container sides known: pw fits the walls' full extent inside both. Example: an
        // extent of 3840 × 2160 with refPixelsWide 128 is 30 × 16.875 panels; in 1200 × 600 that
        // gives min(35.6, 40) ≈ 35.6.
        containerHeight    > 0f                               -> {
            // Defaulting to 1 keeps extentRefPanelsH non-zero when no walls are active.
            val maxPixY = active.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: 1
            val maxPixX = active.maxOfOrNull { it.groupPanelCol + it.pixelWidth  } ?: refPixelsWide
            val extentRefPanelsW  = maxPixX.toFloat() / refPixelsWide
            val extentRefPanelsH = maxPixY.toFloat() / refPixelsWide
            val byH = containerHeight / extentRefPanelsH
            val byW = if (maxPixX > 0) containerWidth / extentRefPanelsW else byH
            (minOf(byH, byW) * zoomLevel).coerceAtLeast(2f)
        }
        else -> {
            // Width-only fit of the walls' extent, rounded up to whole reference panels.
            val maxPixX = active.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: refPixelsWide
            val bboxCols = (maxPixX + refPixelsWide - 1) / refPixelsWide
            (containerWidth / bboxCols.coerceAtLeast(1) * zoomLevel).coerceAtLeast(2f)
        }
    }
}

/**
 * Canvas width at scale pw: the virtual canvas (never narrower than the container), the manual
 * width plus offset, the tile extent or the wall extent, tested in that order and at least 1 px.
 */
private fun canvasWidthPx(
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
        virtualCanvasW != null && virtualCanvasW > 0 -> containerWidth.coerceAtLeast(pw * virtualCanvasW / refPixelsWide)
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

/**
 * Canvas height by the same precedence as canvasWidthPx. A virtual canvas is never shorter than
 * the container; the plain layout is never shorter than 240 px and falls back to pw, still at
 * least 240, when there are no walls.
 */
internal fun canvasHeightPx(
    virtualCanvasH: Int?, containerHeight: Float,
    refPixelsWide: Int, overrideH: Int?, primaryWall: ScreenWall,
    canvasRemapActive: Boolean, canvasTiles: List<CanvasTile>,
    active: List<ScreenWall>, pw: Float
): Float = when {
    virtualCanvasH != null && virtualCanvasH > 0 ->
        maxOf(containerHeight.coerceAtLeast(1f), pw * virtualCanvasH / refPixelsWide)
    overrideH != null && overrideH > 0 ->
        maxOf(1f, pw * (overrideH + primaryWall.manualCanvasOffsetY) / refPixelsWide)
    // Remap height uses each tile's canvasY plus its source wall's full pixelHeight.
    canvasRemapActive ->
        maxOf(1f, pw * (canvasTiles.maxOfOrNull { it.canvasY + it.sourceWall.pixelHeight } ?: 1) / refPixelsWide)
    else ->
        maxOf(240f, active.maxOfOrNull { (it.groupPanelRow + it.pixelHeight) / refPixelsWide.toFloat() * pw } ?: pw)
}

/**
 * Left edge of [w] in canvas pixels, including the live drag offset when w is the dragged wall or
 * in the dragged unit. Example: groupPanelCol 256, drag offset 32, refPixelsWide 128 and pw 40
 * give 90.
 */
internal fun tileX(
    refPixelsWide: Int, pw: Float,
    draggingIdState: MutableState<UUID?>, draggingGroupIdStrState: MutableState<String?>,
    producerMode: Boolean, dragCanvasDXState: MutableState<Float>, w: ScreenWall
): Float {
    val inDraggedUnit = draggingIdState.value == w.id ||
                 (draggingGroupIdStrState.value != null && unitKey(producerMode, w) == draggingGroupIdStrState.value)
    return (w.groupPanelCol + if (inDraggedUnit) dragCanvasDXState.value else 0f) / refPixelsWide * pw
}

/**
 * Top edge of [w], by the same rules as tileX.
 */
internal fun tileY(
    refPixelsWide: Int, pw: Float,
    draggingIdState: MutableState<UUID?>, draggingGroupIdStrState: MutableState<String?>,
    producerMode: Boolean, dragCanvasDYState: MutableState<Float>, w: ScreenWall
): Float {
    val inDraggedUnit = draggingIdState.value == w.id ||
                 (draggingGroupIdStrState.value != null && unitKey(producerMode, w) == draggingGroupIdStrState.value)
    return (w.groupPanelRow + if (inDraggedUnit) dragCanvasDYState.value else 0f) / refPixelsWide * pw
}

/**
 * A snap radius of 10 canvas pixels expressed in wall pixels, at least 1. Example: fpw 40 and
 * refPixelsWide 128 give 32.
 */
private fun snapThreshold(refPixelsWide: Int, fpw: Float) =
    (10f / fpw * refPixelsWide).roundToInt().coerceAtLeast(1)

/** Snap free-drag position to nearby tile edges, canvas borders, and canvas boundaries. */
fun snapped(
    active: List<ScreenWall>,
    overrideW: Int?, overrideH: Int?, refPixelsWide: Int,
    pixX: Int, pixY: Int, wall: ScreenWall, fpw: Float,
    freshActive: List<ScreenWall> = active
): Pair<Int, Int> {
    val snapDistance = snapThreshold(refPixelsWide, fpw)
    // The canvas origin is always a candidate; manual canvas sizes add the position that puts the
    // wall flush with the far edge.
    val xCandidates = mutableListOf(0)
    val yCandidates = mutableListOf(0)
    overrideW?.let { xCandidates += it - wall.pixelWidth }
    overrideH?.let { yCandidates += it - wall.pixelHeight }
    // Walls are compared against freshActive, which defaults to active; the moving wall itself is
    // skipped.
    for (o in freshActive) {
        if (o.id == wall.id) continue
        val oL = o.groupPanelCol; val oR = oL + o.pixelWidth
        val oT = o.groupPanelRow; val oB = oT + o.pixelHeight
        // Four candidates per other wall on each axis: abutting its far side, aligned near edges,
        // abutting its near side and aligned far edges.
        xCandidates += listOf(oR, oL, oL - wall.pixelWidth, oR - wall.pixelWidth)
        yCandidates += listOf(oB, oT, oT - wall.pixelHeight, oB - wall.pixelHeight)
    }
    // The nearest candidate wins only if strictly closer than snapDistance; otherwise the free
    // position stays. Example: pixX 250, another wall spanning 0..256 and a 128-wide wall give
    // candidates 0, 256, 0, -128 and 128; 256 is 6 away, under 32, so x becomes 256.
    val x = xCandidates.minByOrNull { abs(it - pixX) }?.let { if (abs(it - pixX) < snapDistance) it else pixX } ?: pixX
    val y = yCandidates.minByOrNull { abs(it - pixY) }?.let { if (abs(it - pixY) < snapDistance) it else pixY } ?: pixY
    // Results are clamped to zero, so no wall is placed left of or above the canvas origin.
    return Pair(maxOf(0, x), maxOf(0, y))
}

// ── Input + click Modifier extensions ─────────────────────────────────────────

private fun Modifier.wallGestures(
    pwRef: State<Float>, cWRef: State<Float>, cHRef: State<Float>,
    refPixelsWide: Int, pw: Float,
    onWallClick: ((UUID) -> Unit)?, store: ProjectStore, producerMode: Boolean,
    overrideW: Int?, overrideH: Int?, active: List<ScreenWall>,
    dragCanvasDXState: MutableState<Float>, dragCanvasDYState: MutableState<Float>,
    dragRawDXState: MutableState<Float>, dragRawDYState: MutableState<Float>,
    dragScreenDistState: MutableState<Float>,
    frozenPwState: MutableState<Float?>, frozenCWState: MutableState<Float?>, frozenCHState: MutableState<Float?>,
    draggingIdState: MutableState<UUID?>, draggingGroupIdStrState: MutableState<String?>,
    w: ScreenWall
): Modifier = this
    .pointerInput("${w.id}_tap") {
        // Taps are handled in their own pointerInput and report the wall id to onWallClick.
        detectTapGestures(onTap = { onWallClick?.invoke(w.id) })
    }
    .pointerInput(w.id.toString()) {
        // This block restarts only when the wall id changes, so values captured here such as pw
        // and active stay as they were when it started; the State refs and holders carry the live
        // values. Each gesture runs wallGestureHandler once.
        awaitEachGesture {
            wallGestureHandler(
                pwRef, cWRef, cHRef, w, refPixelsWide, pw,
                onWallClick, store, producerMode, overrideW, overrideH, active,
                dragCanvasDXState, dragCanvasDYState, dragRawDXState, dragRawDYState,
                dragScreenDistState, frozenPwState, frozenCWState, frozenCHState,
                draggingIdState, draggingGroupIdStrState
            )
        }
    }

private fun drawDeadSpaceGaps(
    gaps: List<DeadSpaceGap>,
    pw: Float,
    refPixelsWide: Int,
    walls: List<ScreenWall>,
    drawScope: DrawScope,
) {
    for (gap in gaps) {
        val scale = pw / refPixelsWide
        val fromW = walls.firstOrNull { it.id.toString() == gap.fromId } ?: continue
        val toW = walls.firstOrNull { it.id.toString() == gap.toId } ?: continue
        // X position: right edge of fromW → left edge of toW
        val x1 = (fromW.groupPanelCol + fromW.pixelWidth) * scale
        val x2 = toW.groupPanelCol * scale
        if (x2 - x1 < 4f) continue
        // Y center: vertical center of the rows the two walls share
        val overlapTop    = maxOf(fromW.groupPanelRow, toW.groupPanelRow)
        val overlapBottom = minOf(
            fromW.groupPanelRow + fromW.pixelHeight,
            toW.groupPanelRow + toW.pixelHeight
        )
        val midY = (overlapTop + overlapBottom) / 2f * scale
        val tickH = minOf(16f, (overlapBottom - overlapTop) * scale * 0.4f)
        val color = Color.Yellow.copy(alpha = 0.6f)
        // Horizontal span line
        drawScope.drawLine(color, Offset(x1, midY), Offset(x2, midY), strokeWidth = 1f)
        // Left end tick
        drawScope.drawLine(color, Offset(x1, midY - tickH), Offset(x1, midY + tickH), strokeWidth = 1f)
        // Right end tick
        drawScope.drawLine(color, Offset(x2, midY - tickH), Offset(x2, midY + tickH), strokeWidth = 1f)
    }
}

private fun applyPrevizTilt(
    orientation: PrevizOrientation,
    layer: GraphicsLayerScope,
) {
    // Perspective depth scales with screen density; all four tilted cases share it.
    layer.cameraDistance = 10f * layer.density
    when (orientation) {
        PrevizOrientation.FLOOR -> {
            // Pivot on the top edge and tilt about the X axis.
            layer.transformOrigin = TransformOrigin(pivotFractionX = 0.5f, pivotFractionY = 0f)
            layer.rotationX = 62f
        }
        PrevizOrientation.CEILING -> {
            // Pivot on the bottom edge and tilt about the X axis the other way.
            layer.transformOrigin = TransformOrigin(pivotFractionX = 0.5f, pivotFractionY = 1f)
            layer.rotationX = -62f
        }
        PrevizOrientation.ANGLED_LEFT -> {
            // Pivot on the right edge and turn about the Y axis.
            layer.transformOrigin = TransformOrigin(pivotFractionX = 1f, pivotFractionY = 0.5f)
            layer.rotationY = 58f
        }
        PrevizOrientation.ANGLED_RIGHT -> {
            // Pivot on the left edge and turn about the Y axis the other way.
            layer.transformOrigin = TransformOrigin(pivotFractionX = 0f, pivotFractionY = 0.5f)
            layer.rotationY = -58f
        }
        PrevizOrientation.UPRIGHT -> { /* no transform */ }
    }
}

/** Computes the horizontal overlap width (in ref px) between the span [wL]..[wR] and [other].
 *  Positive means they share horizontal space. */
private fun overlapWidth(wR: Int, wL: Int, other: ScreenWall): Int {
    return minOf(wR, other.groupPanelCol + other.pixelWidth) - maxOf(wL, other.groupPanelCol)
}

private fun bottomEdge(other: ScreenWall): Int = other.groupPanelRow + other.pixelHeight

/**
 * Returns the absolute pixel X position in reference-wall space of split boundary [col].
 *
 * When [manualSplitPx] is set it replaces the first boundary ([col] == 1).
 * For all other boundaries the position is [col] × [maxPW].
 */
private fun wSplitPixel(manualSplitPx: Int?, maxPW: Int, col: Int): Int =
    if (col == 1 && manualSplitPx != null) manualSplitPx else col * maxPW

/**
 * Finds one vertical gap per wall: to the chosen wall above if there is space between them,
 * otherwise from the canvas top. Results are then deduplicated per processor group.
 */
private fun computeVerticalGaps(walls: List<ScreenWall>): List<VerticalGapInfo> {
    val perWall = walls.mapNotNull { w ->
        val wL = w.groupPanelCol
        // The horizontal overlap tests below are strict, so a wall that only touches w at a side
        // edge does not count as above it.
        val wR = wL + w.pixelWidth

        // Other walls lying entirely above w that overlap it horizontally
        val above = walls.filter { o ->
            o.id != w.id &&
            o.groupPanelCol < wR  && wL < o.groupPanelCol + o.pixelWidth &&
            o.groupPanelRow + o.pixelHeight <= w.groupPanelRow
        }

        // Pick the wall above by horizontal overlap with w, then by its bottom edge
        val nearest = above.maxWithOrNull(
            compareBy<ScreenWall>(
                { minOf(wR, it.groupPanelCol + it.pixelWidth) - maxOf(wL, it.groupPanelCol) },
                { it.groupPanelRow + it.pixelHeight }
            )
        )

        val wallTop = w.groupPanelRow

        // Largest horizontal overlap wins before nearness, so a wall far above that covers w fully
        // beats a closer one covering part of it. Example: w at columns 0..256 and row 300, A at
        // 0..256 ending at row 200, B at 128..384 ending at 280: A wins, giving a gap of 100
        // centred at column 128.
        if (nearest != null) {
            val nearestBottom = nearest.groupPanelRow + nearest.pixelHeight
            val dist = wallTop - nearestBottom
            // A chosen wall above that touches w gives no gap, and then w reports nothing, even if
            // its top is below the canvas top.
            if (dist > 0) {
                val overlapLeft = maxOf(wL, nearest.groupPanelCol)
                val overlapRight = minOf(wR, nearest.groupPanelCol + nearest.pixelWidth)
                val overlapCenter = (overlapLeft + overlapRight) / 2.0f
                VerticalGapInfo(w, null, dist, overlapCenter)
            } else null
        } else if (wallTop > 0) {
            // With no wall above, the gap is measured from the canvas top; a wall at row 0 reports
            // nothing.
            VerticalGapInfo(w, wallTop, null, null)
        } else null
    }

    // Dedupe by group: for each (groupId, topGapPx, aboveGapPx) key, keep only the leftmost
    // member. Walls outside any group are keyed by their own id, so they stay un-deduped.
    return perWall.groupBy { g ->
        val gid = g.wall.processorGroupID
        // Walls of one group with equal gap values collapse to the leftmost. Example: two walls of
        // group G, each 100 pixels below the canvas top, give a single label at the one with the
        // smaller groupPanelCol.
        if (gid != null) listOf<Any?>(gid, g.topGapPx, g.aboveGapPx)
        else listOf<Any?>(g.wall.id, g.topGapPx, g.aboveGapPx)
    }.values.map { group -> group.minBy { it.wall.groupPanelCol } }
}

private fun DrawScope.drawVerticalGapLines(
    active: List<ScreenWall>, refPixelsWide: Int, pw: Float
) {
    // Same gap list, cap size and x positions as VerticalGapOverlay, so lines and labels line up.
    val gaps = computeVerticalGaps(active)
    if (gaps.isEmpty()) return

    val scale = pw / refPixelsWide
    val color = Color(0xFFFFEB3B).copy(alpha = 0.7f)

    for (g in gaps) {
        val w = g.wall
        // Caps are capHalf long in total, centred on the line: a quarter of the wall's canvas
        // width, at most 16 px.
        val capHalf = min(16f, w.pixelWidth * scale * 0.25f)
        val topY = w.groupPanelRow * scale

        g.topGapPx?.let {
            val xAtCenter = (w.groupPanelCol + w.pixelWidth / 2f) * scale
            // Top gap: from the canvas top (y = 0) down to the wall's top edge, at its horizontal
            // centre.
            drawLine(color, Offset(xAtCenter, 0f), Offset(xAtCenter, topY), strokeWidth = 1.2f)
            drawLine(color, Offset(xAtCenter - capHalf / 2f, 0f), Offset(xAtCenter + capHalf / 2f, 0f), strokeWidth = 1.2f)
            drawLine(color, Offset(xAtCenter - capHalf / 2f, topY), Offset(xAtCenter + capHalf / 2f, topY), strokeWidth = 1.2f)
        }

        g.aboveGapPx?.let { distPx ->
            val xAtCol = (g.aboveOverlapCenterCol ?: (w.groupPanelCol + w.pixelWidth / 2f)) * scale
            // Above gap: from the bottom edge of the wall above down to this wall's top, at the
            // overlap centre.
            val aboveY = topY - distPx * scale
            drawLine(color, Offset(xAtCol, aboveY), Offset(xAtCol, topY), strokeWidth = 1.2f)
            drawLine(color, Offset(xAtCol - capHalf / 2f, aboveY), Offset(xAtCol + capHalf / 2f, aboveY), strokeWidth = 1.2f)
            drawLine(color, Offset(xAtCol - capHalf / 2f, topY), Offset(xAtCol + capHalf / 2f, topY), strokeWidth = 1.2f)
        }
    }
}

/** [Modifier.wallGestures] in the shape the canvas body calls it: the modifier first, the states named without "State". */
private fun wallGestures(
    modifier: Modifier,
    onWallClick: ((UUID) -> Unit)?,
    pwRef: State<Float>, cWRef: State<Float>, cHRef: State<Float>,
    refPixelsWide: Int, pw: Float, store: ProjectStore, producerMode: Boolean,
    overrideW: Int?, overrideH: Int?, active: List<ScreenWall>,
    dragCanvasDX: MutableState<Float>, dragCanvasDY: MutableState<Float>,
    dragRawDX: MutableState<Float>, dragRawDY: MutableState<Float>, dragScreenDist: MutableState<Float>,
    frozenPw: MutableState<Float?>, frozenCW: MutableState<Float?>, frozenCH: MutableState<Float?>,
    draggingId: MutableState<UUID?>, draggingGroupIdStr: MutableState<String?>,
    wall: ScreenWall,
): Modifier = modifier.wallGestures(
    pwRef, cWRef, cHRef, refPixelsWide, pw, onWallClick, store, producerMode, overrideW, overrideH, active,
    dragCanvasDX, dragCanvasDY, dragRawDX, dragRawDY, dragScreenDist, frozenPw, frozenCW, frozenCH,
    draggingId, draggingGroupIdStr, wall,
)
