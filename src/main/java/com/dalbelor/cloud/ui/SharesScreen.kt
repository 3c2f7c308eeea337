/*
 * Shows the server's list of shared links and lets the user reload it, copy a link's full address
 * to the clipboard, or revoke a link after a confirmation dialog. The list, error text, busy flag
 * and pending revoke target are all held in remembered state. load() runs on the composable's
 * coroutine scope and is called on first display, from the reload button and after a successful
 * revoke. The dialog is composed only while a revoke target is set.
 */
package com.dalbelor.cloud.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.data.Prefs
import com.dalbelor.cloud.data.SharedLink
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

@Composable
fun SharesScreen() {
    val context = LocalContext.current
    // The client is re-fetched only when the context changes, not on every recomposition.
    val api = remember(context) { ApiClient.get(context) }
    val scope = rememberCoroutineScope()
    var links by remember { mutableStateOf<List<SharedLink>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // A non-null value means the revoke confirmation dialog is open for that link.
    var revokeLink by remember { mutableStateOf<SharedLink?>(null) }

    // On success the list is replaced and any old error cleared; on failure the previous list
    // stays and the exception message (or a fixed fallback) is shown; busy is reset in either
    // case.
    fun load() {
        scope.launch {
            busy = true
            try {
                links = api.listShares()
                error = ""
            } catch (e: Exception) {
                error = e.message ?: "Не удалось загрузить ссылки"
            } finally {
                busy = false
            }
        }
    }

    // The constant Unit key makes this first load run once when the screen enters composition, not
    // on each recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Text("Выданные общие ссылки", style = MaterialTheme.typography.titleLarge)
        Row {
            // Disabled while busy so a second load cannot be started from here during a fetch.
            Button(onClick = { load() }, enabled = !busy) { Text("") }
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Checking busy keeps the empty-list message hidden while the first fetch is still
        // running.
        if (!busy && links.isEmpty()) Text("Общих ссылок пока нет")
        LazyColumn(Modifier.fillMaxSize()) {
            // Keying rows by id keeps each row's identity when the list is replaced after a
            // reload.
            items(links, key = { it.id }) { link ->
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    Text(link.path, style = MaterialTheme.typography.titleSmall)
                    Text(
                        if (link.is_folder) "" else "",
                    )
                    // expires_at is read as seconds and multiplied by 1000 for Date's
                    // milliseconds, e.g. 60 becomes 60000; zero or negative shows no formatted
                    // time.
                    Text(
                        "" + if (link.expires_at > 0)
                            DateFormat.getDateTimeInstance().format(
                                Date(link.expires_at * 1000),
                            )
                        else "",
                    )
                    Row {
                        // A url starting with "http" is copied as is; otherwise the server URL
                        // from Prefs, read at click time, is joined with exactly one slash, so
                        // "B/" plus "/s/abc" gives "B/s/abc".
                        TextButton(
                            onClick = {
                                val baseUrl = Prefs(context).serverUrl.trimEnd('/')
                                val full =
                                    if (link.url.startsWith("http")) link.url
                                    else baseUrl + "/" + link.url.trimStart('/')
                                val clipboard =
                                    context.getSystemService(Context.CLIPBOARD_SERVICE)
                                        as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("flyclouds", full))
                            },
                        ) { Text("") }
                        TextButton(onClick = { revokeLink = link }) { Text("") }
                    }
                    HorizontalDivider()
                }
            }
        }
    }

    // Dismissing by either route clears the target, which removes the dialog.
    revokeLink?.let { link ->
        AlertDialog(
            onDismissRequest = { revokeLink = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        revokeLink = null
                        scope.launch {
                            // The target is cleared before launching, so the dialog closes at
                            // once; the list reloads only if revoking succeeds, and a failure sets
                            // the error without touching busy.
                            try {
                                api.revokeShare(link.id)
                                load()
                            } catch (e: Exception) {
                                error = e.message ?: "Ошибка отзыва"
                            }
                        }
                    },
                ) { Text("") }
            },
            dismissButton = {
                TextButton(onClick = { revokeLink = null }) { Text("") }
            },
            title = { Text("") },
            text = { Text(link.path) },
        )
    }
}
