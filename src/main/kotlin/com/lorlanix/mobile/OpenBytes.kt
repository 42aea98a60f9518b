package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.decodeProject

/**
 * Loads an opened project file into the store: decodes its bytes, makes it the current file with
 * the bytes' hash, puts it first among the recents and enters the project. The file's custom
 * products become the import candidates; the catalog extras of an earlier project are dropped, as
 * a project file carries none. False, with nothing changed, when the bytes are missing or are no
 * project.
 */
internal suspend fun openBytes(
    store: ProjectStore,
    gateway: ProjectFileGateway,
    catalogExtras: MutableState<List<CatalogProduct>>,
    importCandidates: MutableState<List<CustomProduct>>,
    currentRef: MutableState<ProjectRef?>,
    loadedHash: MutableState<Int?>,
    externalUpdate: MutableState<ByteArray?>,
    inProject: MutableState<Boolean>,
    file: OpenedProjectFile,
): Boolean {
    val bytes = file.bytes ?: return false
    val data = decodeProject(bytes) ?: return false
    store.loadProject(data)
    catalogExtras.value = emptyList()
    importCandidates.value = data.customProducts.orEmpty()
    currentRef.value = file.ref
    loadedHash.value = bytes.contentHashCode()
    externalUpdate.value = null
    gateway.addRecent(file.ref)
    inProject.value = true
    return true
}
