/*
 * Shows a recovery screen that loads the server's trash listing and disk status once, searches
 * files by name, and lets the user restore or purge trash entries. Every network call runs in a
 * coroutine from the screen's scope and writes its result into remembered state, which recomposes
 * the UI. One shared message field holds the latest error. Each trash action calls refresh
 * afterwards, so the list and free space reflect the server again.
 */
package com.dalbelor.cloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.data.DiskStatus
import com.dalbelor.cloud.data.SearchEntry
import com.dalbelor.cloud.data.TrashEntry
import kotlinx.coroutines.launch

@Composable
fun RecoveryScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The client is built once per composition entry instead of on every recomposition.
    val api = remember { ApiClient.get(ctx) }
    var trash by remember { mutableStateOf<List<TrashEntry>>(emptyList()) }
    var results by remember { mutableStateOf<List<SearchEntry>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var disk by remember { mutableStateOf<DiskStatus?>(null) }

    // Reloads the trash listing and the server disk status
    fun refresh() {
        scope.launch {
            try {
                // Trash is assigned before disk status, so if diskStatus fails, the new trash list
                // still shows alongside the error.
                trash = api.trash()
                disk = api.diskStatus()
                msg = ""
            } catch (e: Exception) {
                msg = e.message ?: "Ошибка"
            }
        }
    }

    // Keying on Unit runs the initial load only when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    Column(
        Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Поиск и корзина", style = MaterialTheme.typography.titleLarge)
        // Nothing is shown until the first successful disk status arrives.
        disk?.let { d ->
            Text("Свободно на сервере: ${d.free / 1024 / 1024} МБ (${d.free_percent}%)")
        }
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Поиск по имени") })
        Button(onClick = {
            scope.launch {
                try {
                    // The current query text is sent as typed, including when empty; only results
                    // and msg change.
                    results = api.search(query)
                    msg = ""
                } catch (e: Exception) {
                    msg = e.message ?: "Ошибка поиска"
                }
            }
        }) { Text("Искать") }
        // The message is shared by search, refresh and every trash action, so it shows whichever
        // finished last; a successful refresh or search clears it.
        if (msg.isNotEmpty()) Text(msg, color = MaterialTheme.colorScheme.error)
        // weight(1f) gives the list the height left under the header, field and button.
        LazyColumn(Modifier.weight(1f)) {
            items(results) { item ->
                Text(item.path)
                if (item.stale) Text("Устаревший кэш: ищу на базе", style = MaterialTheme.typography.labelSmall)
            }
            item {
                // Without a path, purgeTrash is called for the whole trash; search results are not
                // reloaded afterwards.
                Button(onClick = {
                    scope.launch {
                        try { api.purgeTrash(); refresh() } catch (e: Exception) { msg = "${e.message}" }
                    }
                }) { Text("Очистить всю корзину") }
            }
            // Path plus time keeps keys distinct when the same path was deleted more than once.
            items(trash, key = { "${it.path}#${it.time}" }) { t ->
                Column(Modifier.padding(vertical = 8.dp)) {
                    Text(t.path)
                    // Replacing T with a space turns a timestamp like 10T12 into 10 12.
                    Text("Удален: ${t.time.replace("T", " ")}", style = MaterialTheme.typography.labelSmall)
                    // Zero or negative daysLeft hides this line.
                    if (t.daysLeft > 0) Text("До окончательного удаления: ${t.daysLeft} дн.")
                    Row {
                        Button(onClick = {
                            scope.launch {
                                // Both restore buttons call the same method and differ only in the
                                // mode string, to_root or overwrite.
                                try { api.restoreTrash(t.path, "to_root"); refresh() } catch (e: Exception) { msg = "${e.message}" }
                            }
                        }) { Text("Восст. в корень") }
                        Button(onClick = {
                            scope.launch {
                                try { api.restoreTrash(t.path, "overwrite"); refresh() } catch (e: Exception) { msg = "${e.message}" }
                            }
                        }) { Text("Перезаписать") }
                        Button(onClick = {
                            scope.launch {
                                // Passing this entry's path purges only that entry rather than the
                                // whole trash.
                                try { api.purgeTrash(t.path); refresh() } catch (e: Exception) { msg = "${e.message}" }
                            }
                        }) { Text("Удалить") }
                    }
                }
            }
        }
    }
}
