package com.lorlanix.app

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

/** The desktop program's start: opens the planner's window. */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Lorlanix LED Wall Planner") {
    }
}
