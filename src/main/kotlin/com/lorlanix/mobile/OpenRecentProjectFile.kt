package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore

/**
 * Re-open a recent project file. Clears any prior [openError] and sets it to
 * a message ("Couldn't open <name>") when the file can't be opened or read.
 */
internal suspend fun openRecentProjectFile(
    gateway: ProjectFileGateway,
    ref: ProjectRef,
    openError: MutableState<String?>,
    store: ProjectStore,
    catalogExtras: MutableState<List<CatalogProduct>>,
    importCandidates: MutableState<List<CustomProduct>>,
    currentRef: MutableState<ProjectRef?>,
    loadedHash: MutableState<Int?>,
    externalUpdate: MutableState<ByteArray?>,
    inProject: MutableState<Boolean>,
) {
    // Reset first so an earlier failure message is not shown after this attempt.
    openError.value = null
    // Null here means the recent file could no longer be opened, which is reported the same as a
    // read failure.
    val file = gateway.openRecent(ref)
    if (file == null ||
        !openBytes(
            store,
            gateway,
            catalogExtras,
            importCandidates,
            currentRef,
            loadedHash,
            externalUpdate,
            inProject,
            file,
        )
    ) {
        // Uses the requested ref's name, since no file may have been returned.
        openError.value = "Couldn't open ${ref.displayName}"
    }
}
