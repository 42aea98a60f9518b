package com.lorlanix.app

import androidx.compose.runtime.mutableStateOf
import com.lorlanix.mobile.OpenedProjectFile
import com.lorlanix.mobile.ProjectFileGateway
import com.lorlanix.mobile.ProjectRef
import com.lorlanix.mobile.freshProjectBytes
import com.lorlanix.mobile.openBytes
import com.lorlanix.mobile.openProjectFromPicker
import com.lorlanix.mobile.openRecentProjectFile
import com.lorlanix.mobile.saveCurrentProject
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore

/**
 * The window's project state around the one [store]: whether a project is open, its file and the
 * hash of the bytes last loaded or saved, bytes found changed on disk, and the last open error.
 */
internal class PlannerState(val store: ProjectStore, val gateway: ProjectFileGateway) {
    val inProject = mutableStateOf(false)
    val openError = mutableStateOf<String?>(null)
    val currentRef = mutableStateOf<ProjectRef?>(null)
    val loadedHash = mutableStateOf<Int?>(null)
    val externalUpdate = mutableStateOf<ByteArray?>(null)
    val catalogExtras = mutableStateOf(emptyList<CatalogProduct>())
    val importCandidates = mutableStateOf(emptyList<CustomProduct>())
    /** The screen selected in the screens list or on the layout canvas, as its id. */
    val selectedWallId = mutableStateOf<String?>(null)

    /** Starts a new, not yet saved project. */
    fun newProject() {
        store.newProject()
        currentRef.value = null
        loadedHash.value = null
        externalUpdate.value = null
        openError.value = null
        catalogExtras.value = emptyList()
        importCandidates.value = emptyList()
        inProject.value = true
    }

    suspend fun openPicked() = openProjectFromPicker(
        gateway, openError, store, catalogExtras, importCandidates, currentRef, loadedHash, externalUpdate, inProject,
    )

    suspend fun openRecent(ref: ProjectRef) = openRecentProjectFile(
        gateway, ref, openError, store, catalogExtras, importCandidates, currentRef, loadedHash, externalUpdate, inProject,
    )

    suspend fun save() = saveCurrentProject(store, gateway, currentRef, loadedHash)

    /** Keeps the file's bytes as [externalUpdate] when they differ from what was last loaded or saved. */
    suspend fun checkDisk() {
        val ref = currentRef.value ?: return
        val bytes = freshProjectBytes(gateway, ref) ?: return
        if (bytes.contentHashCode() != loadedHash.value) externalUpdate.value = bytes
    }

    /** Loads the bytes found changed on disk; sets [openError] when they are no project. */
    suspend fun reload() {
        val ref = currentRef.value ?: return
        openError.value = null
        val file = OpenedProjectFile(ref, externalUpdate.value)
        if (!openBytes(store, gateway, catalogExtras, importCandidates, currentRef, loadedHash, externalUpdate, inProject, file)) {
            openError.value = "Couldn't read ${ref.displayName}"
        }
    }
}
