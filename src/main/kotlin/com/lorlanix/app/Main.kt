package com.lorlanix.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.lorlanix.models.ProjectStore
import com.lorlanix.platform.DesktopProjectFileGateway

/** The desktop program's start: opens the planner's window. */
fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "Lorlanix LED Wall Planner",
        state = rememberWindowState(width = 1280.dp, height = 860.dp),
    ) {
        val state = remember { PlannerState(ProjectStore().apply { newProject() }, DesktopProjectFileGateway()) }
        MaterialTheme { PlannerWindowContent(state) }
    }
}
