package com.lorlanix.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo

/**
 * The window's content: the home screen until a project is open, then the project view. Each time
 * the window gets the focus back, the open file is read again to see whether it changed on disk.
 */
@Composable
internal fun PlannerWindowContent(state: PlannerState) {
    val focused = LocalWindowInfo.current.isWindowFocused
    val inProject = state.inProject.value
    LaunchedEffect(focused, inProject) {
        if (focused && inProject) state.checkDisk()
    }
    Surface(Modifier.fillMaxSize()) {
        if (inProject) ProjectScreen(state) else HomeScreen(state)
    }
}
