package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.encodeProject
import com.lorlanix.persistence.snapshotProjectData

/**
 * Save the current project. If the associated file matches the project name,
 * the bytes overwrite it via [ProjectFileGateway.saveProject]. Otherwise a new
 * file is created via [ProjectFileGateway.createProject] with the project name
 * and becomes the current file.
 *
 * On success the file is added to the recents, the store is marked clean and
 * the saved bytes' hash is recorded.
 */
internal suspend fun saveCurrentProject(
    store: ProjectStore,
    gateway: ProjectFileGateway,
    currentRef: MutableState<ProjectRef?>,
    loadedHash: MutableState<Int?>,
) {
    // Encoded once so the written bytes and the recorded hash come from the same snapshot.
    val bytes = encodeProject(store.snapshotProjectData())
    val ref = currentRef.value
    val name = store.projectName.value
    // Use the existing file only when its displayName (without the
    // ".ledproject" suffix) matches the project name; a renamed project
    // goes to a new file instead.
    val refBaseName = ref?.displayName?.removeSuffix(".ledproject")
    // A null ref, meaning the project was never saved, also takes the create branch.
    if (ref != null && refBaseName == name) {
        val saved = gateway.saveProject(ref, bytes)
        // On a failed write the store stays dirty and the hash is not updated.
        if (saved) {
            gateway.addRecent(ref)
            store.markClean()
            // The hash of what was written lets later rereads be compared against the saved state.
            loadedHash.value = bytes.contentHashCode()
        }
    } else {
        val newRef = gateway.createProject(name, bytes)
        if (newRef != null) {
            // The new file becomes current only after it was created, so a failure keeps the old
            // ref.
            currentRef.value = newRef
            gateway.addRecent(newRef)
            store.markClean()
            loadedHash.value = bytes.contentHashCode()
        }
    }
}
