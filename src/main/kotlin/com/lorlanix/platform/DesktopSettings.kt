package com.lorlanix.platform

import java.io.File

/**
 * The desktop program's folders. Each is a JVM system property (`-Dname=path`) with a default under
 * the user's home.
 */
object DesktopSettings {
    private val home get() = File(System.getProperty("user.home"))

    /** Where saved images go: `lorlanix.picturesDir`, default `~/Pictures/Lorlanix`. */
    val picturesDir: File
        get() = System.getProperty("lorlanix.picturesDir")?.let(::File) ?: File(home, "Pictures/Lorlanix")

    /** Where project files (`<name>.ledproject`) go: `lorlanix.projectsDir`, default `~/Documents/Lorlanix`. */
    val projectsDir: File
        get() = System.getProperty("lorlanix.projectsDir")?.let(::File) ?: File(home, "Documents/Lorlanix")
}
