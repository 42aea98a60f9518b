package com.lorlanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.lorlanix.mobile.LocalScreenSelection
import com.lorlanix.mobile.ProjectFocusRequestEffect
import com.lorlanix.mobile.ProjectRenameTapHandler
import com.lorlanix.mobile.ScreenItemContent
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import kotlinx.coroutines.launch

/**
 * The open project: its name (a long press renames it), Save, Undo, Add screen and Close; a notice
 * when the file changed on disk; the screens list with the project's totals beside the layout canvas
 * and wiring diagram; the edit sheet of the screen being edited.
 */
@Composable
internal fun ProjectScreen(state: PlannerState) {
    val store = state.store
    val scope = rememberCoroutineScope()
    val wallsState = store.walls.collectAsState()
    val walls = wallsState.value
    val canUndo by store.canUndo.collectAsState()
    val dirty by store.isDirtyState.collectAsState()
    val editing = remember { mutableStateOf<ScreenWall?>(null) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f)) {
                ProjectName(store)
                val file = state.currentRef.value?.displayName ?: "Not saved yet"
                Text(
                    if (dirty) "$file · unsaved changes" else file,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Button(onClick = { scope.launch { state.save() } }) { Text("Save") }
            OutlinedButton(onClick = store::undo, enabled = canUndo) { Text("Undo") }
            OutlinedButton(onClick = store::addWall) { Text("Add screen") }
            TextButton(onClick = { state.inProject.value = false }) { Text("Close") }
        }
        if (state.externalUpdate.value != null) {
            Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(horizontal = 24.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        state.openError.value ?: "The project file changed on disk.",
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { scope.launch { state.reload() } }) { Text("Reload") }
                }
            }
        }
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.width(460.dp).fillMaxHeight().padding(horizontal = 24.dp)) {
                Text("Screens", style = MaterialTheme.typography.titleMedium)
                // The item content is called as a member: a class standing in for a composable
                // lambda type can't be handed to the lazy list itself.
                val itemContent = ScreenItemContent(walls, store, walls, wallsState, editing)
                CompositionLocalProvider(LocalScreenSelection provides state.selectedWallId) {
                    LazyColumn(Modifier.weight(1f)) {
                        items(walls.size, key = { walls[it].id }) { index -> itemContent.invoke(this, index) }
                    }
                }
                Totals(store, walls)
            }
            LayoutPane(state, walls, Modifier.weight(1f).fillMaxHeight())
        }
    }
    if (editing.value != null) EditScreenSheet(store, editing)
}

/** The project's name; a long press turns it into a focused field that renames the project. */
@Composable
private fun ProjectName(store: ProjectStore) {
    val name by store.projectName.collectAsState()
    val renaming = remember { mutableStateOf(false) }
    if (!renaming.value) {
        Text(
            name,
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.pointerInput(Unit, ProjectRenameTapHandler(renaming)),
        )
        return
    }
    var text by remember { mutableStateOf(name) }
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(renaming.value, block = ProjectFocusRequestEffect(focusRequester))
    var hadFocus by remember { mutableStateOf(false) }
    val finish = {
        if (text.isNotBlank() && text != name) store.setProjectName(text.trim())
        renaming.value = false
    }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        singleLine = true,
        label = { Text("Project name") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { finish() }),
        modifier = Modifier.focusRequester(focusRequester).onFocusChanged {
            if (hadFocus && !it.isFocused) finish()
            hadFocus = it.isFocused
        },
    )
}

/** The store's totals over the screens: panels, processors, power amps and weight. */
@Composable
private fun Totals(store: ProjectStore, walls: List<ScreenWall>) {
    val useMetric by store.useMetric.collectAsState()
    val totals = remember(walls, useMetric) {
        listOf(
            "Panels" to "${store.totalPanels}",
            "Processors" to "${store.totalProcessors}",
            "Power" to "${store.totalPowerAmps} A",
            "Weight" to store.getTotalWeightFormatted(),
        )
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        for ((label, value) in totals) {
            Column {
                Text(label, style = MaterialTheme.typography.labelMedium)
                Text(value, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

