/*
 * Shows one wall as a card in the screens list and links it to a selection shared through
 * LocalScreenSelection. The card reads the store's metric flag as Compose state, so it redraws
 * when units change. A click writes the wall id as a string into the shared selection, and a card
 * whose id matches that value takes the primary container colour. The caller supplies the reorder
 * and edit actions, and an empty wall shows a hint instead of its size, resolution and power.
 */
package com.lorlanix.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.clickable
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screenDisplayName
import kotlin.math.roundToInt

/** The id of the screen selected in the project view, shared by the screens list and the layout canvas. */
internal val LocalScreenSelection = compositionLocalOf<MutableState<String?>?> { null }

/**
 * One screen of the screens list: its name, product, size, resolution, panels and power, with Edit
 * and, where a handler is given, Up and Down to move it in the list. A click selects it; the selected
 * screen is highlighted.
 */
@Composable
internal fun ScreenCard(
    wall: ScreenWall,
    allWalls: List<ScreenWall>,
    store: ProjectStore,
    onEdit: () -> Unit,
    onReorderUp: (() -> Unit)?,
    onReorderDown: (() -> Unit)?,
) {
    val useMetric by store.useMetric.collectAsState()
    // Null when no provider sets it: clicks then change nothing and no card is highlighted.
    val selection = LocalScreenSelection.current
    // The shared state holds a String, so the UUID is compared in string form.
    val selected = selection?.value == wall.id.toString()
    Card(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { selection?.value = wall.id.toString() },
        colors = if (selected) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        else CardDefaults.cardColors(),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(screenDisplayName(wall, allWalls), style = MaterialTheme.typography.titleMedium)
                Text(wall.product.rawValue, style = MaterialTheme.typography.bodyMedium)
                // A wall with zero width or zero rows has an empty resolution and no power, so
                // only the hint is shown.
                if (wall.isEmpty) {
                    Text("No panels yet: Edit sets its size", style = MaterialTheme.typography.bodySmall)
                } else {
                    Text(
                        "${wall.dimensions(useMetric)} · ${wall.resolution} px",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // This uses powerWatts, not adjustedPowerWatts, so brightness is ignored and
                    // CVT box watts are included; 1279.6 W shows as "1280 W".
                    val power = wall.powerWatts?.let { "${it.roundToInt()} W" } ?: "–"
                    // Half-row tiles are counted only for products that have a half-height
                    // variant.
                    Text("${wall.totalPanelCount} panels · $power", style = MaterialTheme.typography.bodySmall)
                }
            }
            // A null handler keeps the button visible but disabled.
            TextButton(onClick = { onReorderUp?.invoke() }, enabled = onReorderUp != null) { Text("Up") }
            TextButton(onClick = { onReorderDown?.invoke() }, enabled = onReorderDown != null) { Text("Down") }
            TextButton(onClick = onEdit) { Text("Edit") }
        }
    }
}
