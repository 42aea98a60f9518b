/*
 * Drives the save and open flows (saveCurrentProject, openRecentProjectFile,
 * openProjectFromPicker) through a DesktopProjectFileGateway rooted in a temporary folder. The
 * mutable state holders stand in for the UI's state and are passed into each call, which updates
 * them. currentRef names the open file, loadedHash is the content hash of that file's bytes,
 * inProject tells whether a project is open, and openError holds the last failure message. The
 * gateway's picker returns whatever the picked field holds at the time of the call.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.mutableStateOf
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.decodeProject
import com.lorlanix.platform.DesktopProjectFileGateway
import java.io.File
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Project files through the desktop gateway, in a temporary projects folder and preferences node. */
class ProjectFilesTest {
    @TempDir
    lateinit var dir: File
    /**
     * The gateway keeps its recents list in this node. dropPrefs removes the node after each test,
     * so recents from one test never show up in the next.
     */
    private val prefs = Preferences.userRoot().node("com/lorlanix/test-project-files")
    private var picked: File? = null
    private val projects get() = File(dir, "projects")
    /**
     * The gateway is lazy so it is built only after JUnit has injected dir. The picker lambda
     * reads picked on every call, so a test can set the file after the gateway exists.
     */
    private val gateway by lazy { DesktopProjectFileGateway(projects, prefs) { picked } }

    private val openError = mutableStateOf<String?>(null)
    private val catalogExtras = mutableStateOf(emptyList<CatalogProduct>())
    private val importCandidates = mutableStateOf(emptyList<CustomProduct>())
    private val currentRef = mutableStateOf<ProjectRef?>(null)
    private val loadedHash = mutableStateOf<Int?>(null)
    private val externalUpdate = mutableStateOf<ByteArray?>(null)
    private val inProject = mutableStateOf(false)

    @AfterEach
    fun dropPrefs() = prefs.removeNode()

    /**
     * A fresh project already holds one wall; addWall later makes two.
     */
    private fun store(name: String) = ProjectStore().apply { newProject(); setProjectName(name) }

    private suspend fun openPicked(store: ProjectStore) = openProjectFromPicker(
        gateway, openError, store, catalogExtras, importCandidates, currentRef, loadedHash, externalUpdate, inProject,
    )

    @Test
    fun `save creates the project's file, then overwrites it, and a renamed project goes to a new file`() = runBlocking {
        val store = store("Hall")
        // The first save writes "<name>.ledproject" in the projects folder. It sets currentRef to
        // that path and loadedHash to the contentHashCode of the bytes written.
        saveCurrentProject(store, gateway, currentRef, loadedHash)
        val hall = File(projects, "Hall.ledproject")
        assertEquals(hall.absolutePath, currentRef.value?.path)
        assertEquals(hall.readBytes().contentHashCode(), loadedHash.value)

        store.addWall()
        assertTrue(store.isDirty)
        // A second save under the same name overwrites the same file: the folder still holds one
        // file, and the dirty flag is cleared.
        saveCurrentProject(store, gateway, currentRef, loadedHash)
        assertFalse(store.isDirty)
        assertEquals(2, decodeProject(hall.readBytes())?.walls?.size)
        assertEquals(listOf("Hall.ledproject"), projects.list()?.toList())

        store.setProjectName("Arena")
        // After a rename the save goes to a new file and leaves the old one in place. The recents
        // list shows the newest file first.
        saveCurrentProject(store, gateway, currentRef, loadedHash)
        assertEquals(File(projects, "Arena.ledproject").absolutePath, currentRef.value?.path)
        assertEquals(setOf("Hall.ledproject", "Arena.ledproject"), projects.list()?.toSet())
        assertEquals(listOf("Arena.ledproject", "Hall.ledproject"), gateway.recents().map { it.displayName })
    }

    @Test
    fun `opening a recent file that was deleted sets the error and stays out of the project`() = runBlocking {
        saveCurrentProject(store("Gone"), gateway, currentRef, loadedHash)
        val ref = gateway.recents().single()
        // The recent entry stays in the preferences while its file is gone.
        File(ref.path).delete()

        openRecentProjectFile(
            gateway, ref, openError, store("Other"), catalogExtras, importCandidates,
            currentRef, loadedHash, externalUpdate, inProject,
        )
        // A missing file gives "Couldn't open <name>", while an unreadable one gives "Couldn't
        // read <name>".
        assertEquals("Couldn't open Gone.ledproject", openError.value)
        assertFalse(inProject.value)
    }

    @Test
    fun `a picked project file loads into the store and becomes the current file`() = runBlocking {
        val saved = store("Stage")
        saved.transformWall(saved.walls.value[0].id.toString()) { it.copy(name = "Left", widthPanels = 4, heightRows = 3) }
        saveCurrentProject(saved, gateway, currentRef, loadedHash)
        // currentRef is cleared so the assertions below show that opening the file sets it again.
        currentRef.value = null
        picked = File(projects, "Stage.ledproject")

        val store = store("Other")
        openPicked(store)
        assertNull(openError.value)
        assertEquals("Stage", store.projectName.value)
        assertEquals(listOf("Left" to 4), store.walls.value.map { it.name to it.widthPanels })
        assertEquals(picked!!.absolutePath, currentRef.value?.path)
        assertEquals(picked!!.readBytes().contentHashCode(), loadedHash.value)
        assertTrue(inProject.value)
    }

    @Test
    fun `picking nothing is no error but a picked file that is no project is`() = runBlocking {
        // Cancelling the picker, with picked still null, clears an earlier error and opens
        // nothing.
        openError.value = "earlier"
        openPicked(store("Other"))
        assertNull(openError.value)
        assertNull(currentRef.value)

        picked = File(dir, "notes.ledproject").apply { writeText("not a project") }
        val store = store("Other")
        openPicked(store)
        assertEquals("Couldn't read notes.ledproject", openError.value)
        // A failed decode leaves the target store as it was.
        assertEquals("Other", store.projectName.value)
        assertFalse(inProject.value)
    }
}
