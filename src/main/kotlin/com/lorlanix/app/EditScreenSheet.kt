package com.lorlanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.lorlanix.mobile.EditScreenSheetTapHandler
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall

/**
 * The edit sheet of the screen in [editing]: name, width in panels, height in rows, product,
 * processor type, rigging, redundancy and half rows, each written to the store as it changes (power is
 * routed again when the sheet closes); and Remove screen. A tap on the sheet clears the focus. The sheet shows the store's current copy of
 * the wall and closes when the wall is gone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EditScreenSheet(store: ProjectStore, editing: MutableState<ScreenWall?>) {
    val walls by store.walls.collectAsState()
    val wall = walls.firstOrNull { it.id == editing.value?.id }
    if (wall == null) {
        LaunchedEffect(Unit) { editing.value = null }
        return
    }
    val id = wall.id.toString()
    val update = { change: (ScreenWall) -> ScreenWall -> store.transformWall(id, change) }
    // Edits re-route signal as they go; power is routed again once the sheet closes.
    DisposableEffect(id) { onDispose { store.refreshPowerWiring(force = true) } }
    ModalBottomSheet(
        onDismissRequest = { editing.value = null },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            Modifier
                .pointerInput(Unit, EditScreenSheetTapHandler(LocalFocusManager.current))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Edit screen", style = MaterialTheme.typography.titleLarge)
            var name by remember(id) { mutableStateOf(wall.name) }
            OutlinedTextField(
                value = name,
                onValueChange = { name = it; update { w -> w.copy(name = it) } },
                label = { Text("Name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CountField("Width (panels)", id, wall.widthPanels, Modifier.weight(1f)) { n ->
                    update { w -> w.copy(widthPanels = n) }
                }
                CountField("Height (rows)", id, wall.heightRows, Modifier.weight(1f)) { n ->
                    update { w -> w.copy(heightRows = n) }
                }
            }
            Choice("Product", ProductType.entries, wall.product, { it.rawValue }) { p ->
                update { w -> w.copy(product = p) }
            }
            Choice("Processor", ProcessorType.entries, wall.processorType, { it.displayName }) { p ->
                update { w -> w.copy(processorType = p) }
            }
            Choice("Rigging", RiggingMethod.entries, wall.rigging, { it.name.lowercase().replaceFirstChar(Char::uppercase) }) { r ->
                update { w -> w.copy(rigging = r) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Redundancy", Modifier.weight(1f))
                Switch(checked = wall.redundancy, onCheckedChange = { on -> update { w -> w.copy(redundancy = on) } })
            }
            // Only a product with a half-height tile can build half rows.
            val halves = wall.product.halfHeightProduct != null
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(wall.firstRowHalf, { on -> update { w -> w.copy(firstRowHalf = on) } }, enabled = halves)
                Text("Half first row")
                Spacer(Modifier.weight(1f))
                Checkbox(wall.lastRowHalf, { on -> update { w -> w.copy(lastRowHalf = on) } }, enabled = halves)
                Text("Half last row")
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = { store.removeWall(wall.id); editing.value = null },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Remove screen") }
                Spacer(Modifier.weight(1f))
                Button(onClick = { editing.value = null }) { Text("Done") }
            }
        }
    }
}

/** A field for a whole number; [onCount] gets each number typed that differs from [count]. */
@Composable
private fun CountField(label: String, key: String, count: Int, modifier: Modifier, onCount: (Int) -> Unit) {
    var text by remember(key) { mutableStateOf(count.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            text = typed.filter(Char::isDigit)
            text.toIntOrNull()?.takeIf { it != count }?.let(onCount)
        },
        label = { Text(label) },
        singleLine = true,
        modifier = modifier,
    )
}

/** A button showing [label] and the chosen option, opening a menu of [options]. */
@Composable
private fun <T> Choice(label: String, options: List<T>, selected: T, text: (T) -> String, onSelect: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$label: ${text(selected)}")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (option in options) {
                DropdownMenuItem(text = { Text(text(option)) }, onClick = { open = false; onSelect(option) })
            }
        }
    }
}
