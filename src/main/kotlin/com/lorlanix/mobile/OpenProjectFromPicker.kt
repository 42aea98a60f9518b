package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore

/**
 * Lets the user pick a project file through [ProjectFileGateway.openProject],
 * then loads the bytes into the store. Clears any prior [openError] and sets it
 * to a message when the file can't be read; no file picked is not an error.
 */
internal suspend fun openProjectFromPicker(
    gateway: ProjectFileGateway,
    openError: MutableState<String?>,
    store: ProjectStore,
    catalogExtras: MutableState<List<CatalogProduct>>,
    importCandidates: MutableState<List<CustomProduct>>,
    currentRef: MutableState<ProjectRef?>,
    loadedHash: MutableState<Int?>,
    externalUpdate: MutableState<ByteArray?>,
    inProject: MutableState<Boolean>,
) {
    // Cleared before picking so a message from an earlier attempt never lingers, even when the
    // user cancels.
    openError.value = null
    // A cancelled picker returns null and leaves the project state untouched.
    val file = gateway.openProject() ?: return // nothing picked
    if (!openBytes(store, gateway, catalogExtras, importCandidates, currentRef, loadedHash, externalUpdate, inProject, file)) {
        // Only a picked file that openBytes rejects gets a message, named from the file's own ref.
        openError.value = "Couldn't read ${file.ref.displayName}"
    }
}
