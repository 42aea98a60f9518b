package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import com.lorlanix.platform.saveImageToPictures

/**
 * Captures the grid preview's [GraphicsLayer] as a bitmap and saves it to
 * the pictures folder.
 *
 * @param captureLayer  the GraphicsLayer recording the preview composable
 * @param name  name for the saved image
 * @param saved  UI flag set to whether the image was saved
 */
internal suspend fun captureGridPreviewSave(
    captureLayer: GraphicsLayer,
    name: String,
    saved: MutableState<Boolean>,
) {
    // The layer must already hold a recorded drawing of the preview; the bitmap is taken from
    // whatever it recorded last.
    val bitmap = captureLayer.toImageBitmap()
    val ok = saveImageToPictures(bitmap, name)
    // The flag reports the result either way, so a failed save sets it back to false.
    saved.value = ok
}

/**
 * Records what this modifier's content draws into [captureLayer] each frame and shows it through
 * the layer, so [captureGridPreviewSave] saves the preview as it is on screen.
 */
fun Modifier.recordGridPreview(captureLayer: GraphicsLayer): Modifier = drawWithContent {
    captureLayer.record { this@drawWithContent.drawContent() }
    drawLayer(captureLayer)
}
