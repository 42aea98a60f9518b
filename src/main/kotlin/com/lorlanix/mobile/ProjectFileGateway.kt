package com.lorlanix.mobile

/**
 * A project file the program can open again. [displayName] is the file's name with its
 * ".ledproject" suffix; [path] says where it is.
 */
data class ProjectRef(val path: String, val displayName: String)

/** A project file that was opened: its [ref] and the [bytes] read from it, null when it couldn't be read. */
class OpenedProjectFile(val ref: ProjectRef, val bytes: ByteArray?)

/** Where project files come from and go to. */
interface ProjectFileGateway {
    /** Lets the user pick a project file; null when nothing was picked. */
    suspend fun openProject(): OpenedProjectFile?

    /** Opens a recent project file again; null when it can no longer be opened. */
    suspend fun openRecent(ref: ProjectRef): OpenedProjectFile?

    /** The file's bytes as they are on disk now; null when it can't be read. */
    suspend fun reread(ref: ProjectRef): ByteArray?

    /** Overwrites the file with [bytes]; true when they were written. */
    suspend fun saveProject(ref: ProjectRef, bytes: ByteArray): Boolean

    /** Writes [bytes] to a new file for the project [name]; its ref, or null when nothing was written. */
    suspend fun createProject(name: String, bytes: ByteArray): ProjectRef?

    /** Puts the file first among the recent projects. */
    suspend fun addRecent(ref: ProjectRef)

    /** The recent project files, the latest first. */
    fun recents(): List<ProjectRef>
}
