package com.lorlanix.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.lorlanix.mobile.OpenRecentAction
import com.lorlanix.mobile.ProjectRef
import kotlinx.coroutines.launch

/**
 * The start, before a project is open: New project, Open… and the recent projects, with the error
 * of the last file that couldn't be opened. The screen fades in; recent projects open only once
 * that intro is done.
 */
@Composable
internal fun HomeScreen(state: PlannerState) {
    val scope = rememberCoroutineScope()
    val recents = remember { state.gateway.recents() }
    val intro = remember { Animatable(0f) }
    val introDone = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        intro.animateTo(1f, tween(300))
        introDone.value = true
    }
    val onOpenRecent: (ProjectRef) -> Unit = { ref -> scope.launch { state.openRecent(ref) } }
    Column(
        Modifier.fillMaxSize().alpha(intro.value).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(Modifier.widthIn(max = 560.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("LED Wall Planner", style = MaterialTheme.typography.headlineMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = state::newProject) { Text("New project") }
                OutlinedButton(onClick = { scope.launch { state.openPicked() } }) { Text("Open…") }
            }
            state.openError.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
            }
            Text("Recent projects", style = MaterialTheme.typography.titleMedium)
            if (recents.isEmpty()) {
                Text("None yet", style = MaterialTheme.typography.bodyMedium)
            }
            LazyColumn {
                items(recents, key = { it.path }) { ref ->
                    val open = remember(ref) { OpenRecentAction(onOpenRecent, ref, introDone) }
                    Column(Modifier.fillMaxWidth().clickable(onClick = open).padding(vertical = 10.dp)) {
                        Text(ref.displayName.removeSuffix(".ledproject"), style = MaterialTheme.typography.bodyLarge)
                        Text(ref.path, style = MaterialTheme.typography.bodySmall)
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
