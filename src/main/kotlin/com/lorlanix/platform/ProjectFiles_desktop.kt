package com.lorlanix.platform

import com.lorlanix.mobile.OpenedProjectFile
import com.lorlanix.mobile.ProjectFileGateway
import com.lorlanix.mobile.ProjectRef
import java.io.File
import java.util.prefs.Preferences
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Project files on the desktop: `<name>.ledproject` files in [projectsDir], the recent ones kept in
 * [prefs]. [pickFile] asks the user for a file to open (a file chooser unless given).
 */
class DesktopProjectFileGateway(
    private val projectsDir: File = DesktopSettings.projectsDir,
    private val prefs: Preferences = Preferences.userRoot().node("com/lorlanix/app"),
    private val pickFile: suspend () -> File? = { chooseProjectFile(projectsDir) },
) : ProjectFileGateway {

    override suspend fun openProject(): OpenedProjectFile? {
        val file = pickFile() ?: return null
        val ref = ProjectRef(file.absolutePath, file.name)
        return OpenedProjectFile(ref, reread(ref))
    }

    override suspend fun openRecent(ref: ProjectRef): OpenedProjectFile? =
        reread(ref)?.let { OpenedProjectFile(ref, it) }

    override suspend fun reread(ref: ProjectRef): ByteArray? = withContext(Dispatchers.IO) {
        runCatching { File(ref.path).readBytes() }.getOrNull()
    }

    override suspend fun saveProject(ref: ProjectRef, bytes: ByteArray): Boolean = withContext(Dispatchers.IO) {
        runCatching { File(ref.path).writeBytes(bytes) }.isSuccess
    }

    /** Writes `<name>.ledproject` into [projectsDir]; characters a file name can't hold become `_`. */
    override suspend fun createProject(name: String, bytes: ByteArray): ProjectRef? = withContext(Dispatchers.IO) {
        val file = File(projectsDir, name.replace(Regex("[\\\\/:*?\"<>|]"), "_") + ".ledproject")
        runCatching {
            projectsDir.mkdirs()
            file.writeBytes(bytes)
            ProjectRef(file.absolutePath, file.name)
        }.getOrNull()
    }

    /** Keeps the [MAX_RECENTS] latest files, as paths one a line under the key `recentProjects`. */
    override suspend fun addRecent(ref: ProjectRef) {
        val paths = listOf(ref.path) + recents().map { it.path }.filter { it != ref.path }
        prefs.put(RECENTS_KEY, paths.take(MAX_RECENTS).joinToString("\n"))
        withContext(Dispatchers.IO) { runCatching { prefs.flush() } }
    }

    override fun recents(): List<ProjectRef> =
        prefs.get(RECENTS_KEY, "").lines().filter { it.isNotBlank() }.map { ProjectRef(it, File(it).name) }

    private companion object {
        const val RECENTS_KEY = "recentProjects"
        const val MAX_RECENTS = 10
    }
}

/** A file chooser over `.ledproject` files, starting in [dir]; null when cancelled. */
private suspend fun chooseProjectFile(dir: File): File? = withContext(Dispatchers.Main) {
    val chooser = JFileChooser(dir.takeIf { it.isDirectory })
    chooser.fileFilter = FileNameExtensionFilter("LED projects (*.ledproject)", "ledproject")
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}
