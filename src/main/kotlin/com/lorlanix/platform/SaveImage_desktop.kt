/*
 * Runs the PNG write on the IO dispatcher and turns every outcome, including thrown exceptions,
 * into a Boolean for the caller.
 */
package com.lorlanix.platform

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes [image] as `<name>.png` into [DesktopSettings.picturesDir]; true when the file was written.
 */
suspend fun saveImageToPictures(image: ImageBitmap, name: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val dir = DesktopSettings.picturesDir.apply { mkdirs() }
        // Characters a file name can't hold become _, so "a/b" saves as a_b.png; a blank name
        // becomes "image".
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "image" }
        // The result of ImageIO.write is the try block's value, so false also comes back when no
        // PNG writer is found.
        ImageIO.write(image.toAwtImage(), "png", File(dir, "$safe.png"))
    } catch (_: Exception) {
        false
    }
}
