/*
 * Builds the settings screen as one scrolling column with four parts: account and storage usage,
 * two-factor setup and management, photo auto-upload and sync options, and revocation of shared
 * links, followed by a logout button. Sync options, usage, status messages and logout are read
 * from and passed to MainViewModel. Two-factor and share-link state lives only in local remembered
 * variables, which the server calls in ApiClient fill in from coroutines started on the screen's
 * own scope. Two-factor actions follow a fixed order: load status, request setup to get a secret,
 * enter a six-character code to enable, then show recovery codes until they are acknowledged.
 */
package com.dalbelor.cloud.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.data.Permissions
import com.dalbelor.cloud.data.RevokeFolderRequest
import com.dalbelor.cloud.data.SharedLink
import com.dalbelor.cloud.data.TwoFactorCode
import com.dalbelor.cloud.data.TwoFactorDisable
import com.dalbelor.cloud.data.formatSize
import com.dalbelor.cloud.data.toUserMessage
import com.dalbelor.cloud.sync.SyncState
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(vm: MainViewModel) {
    val ctx = LocalContext.current
    val status by SyncState.text.collectAsState()
    // Coroutines started from this scope are cancelled when the screen leaves composition, so a
    // request still running at that point never writes its result.
    val scope = rememberCoroutineScope()
    // The null value means the status has not loaded yet, or the first load failed. While it is
    // null, the start-setup button, code field and disable controls stay hidden.
    var twoFactorEnabled by remember { mutableStateOf<Boolean?>(null) }
    var twoFactorSecret by remember { mutableStateOf("") }
    var twoFactorUri by remember { mutableStateOf("") }
    var twoFactorCode by remember { mutableStateOf("") }
    var twoFactorPassword by remember { mutableStateOf("") }
    var twoFactorMessage by remember { mutableStateOf("") }
    var recoveryCodes by remember { mutableStateOf<List<String>>(emptyList()) }
    var twoFactorBusy by remember { mutableStateOf(false) }
    // This is kept as a State object rather than a delegated var, so reads and writes go through
    // .value.
    val links = remember { mutableStateOf<List<SharedLink>>(emptyList()) }
    var confirmAll by remember { mutableStateOf(false) }
    var confirmFolder by remember { mutableStateOf<String?>(null) }
    var shareMessage by remember { mutableStateOf("") }

    // On success the whole list is replaced. On failure the previous list stays and the exception
    // message, or a fallback text, goes to shareMessage.
    fun refreshLinks() {
        scope.launch {
            try {
                links.value = ApiClient.get(ctx).listShares()
            } catch (e: Exception) {
                shareMessage = e.message ?: "Ошибка загрузки ссылок"
            }
        }
    }

    // If this call fails, twoFactorEnabled keeps its current value. On first load that leaves the
    // status text stuck on the "checking" wording.
    fun refreshTwoFactor() {
        scope.launch {
            try {
                val api = ApiClient.get(ctx)
                twoFactorEnabled = api.twoFactorStatus().enabled
            } catch (e: Exception) {
                twoFactorMessage = toUserMessage(e)
            }
        }
    }

    // A non-blank secret switches the UI into confirmation mode: the start button hides, and the
    // secret, QR code, code field and confirm button appear. Every two-factor action sets the busy
    // flag for the request and clears it in finally, so the buttons re-enable even after an error.
    fun setupTwoFactor() {
        scope.launch {
            twoFactorBusy = true
            twoFactorMessage = ""
            try {
                val api = ApiClient.get(ctx)
                val setup = api.twoFactorSetup()
                twoFactorSecret = setup.secret
                twoFactorUri = setup.otpauth_url
                twoFactorMessage = "Добавьте ключ в аутентификатор и введите текущий TOTP-код для включения 2FA."
            } catch (e: Exception) {
                twoFactorMessage = toUserMessage(e)
            } finally {
                twoFactorBusy = false
            }
        }
    }

    // On success the secret and URI are cleared, which removes the confirmation block, and the
    // returned recovery codes are shown. On failure the secret is kept so the user can retry with
    // another code.
    fun confirmTwoFactor() {
        scope.launch {
            twoFactorBusy = true
            twoFactorMessage = ""
            try {
                val api = ApiClient.get(ctx)
                recoveryCodes = api.twoFactorEnable(TwoFactorCode(twoFactorCode)).recovery_codes
                twoFactorEnabled = true
                twoFactorCode = ""
                twoFactorSecret = ""
                twoFactorUri = ""
                twoFactorMessage = "Двухфакторная защита включена. Сохраните резервные коды в надёжном месте."
            } catch (e: Exception) {
                twoFactorMessage = toUserMessage(e)
            } finally {
                twoFactorBusy = false
            }
        }
    }

    // Sends both the account password and the current code. On success both inputs are cleared,
    // but any recovery codes still on screen stay until acknowledged.
    fun disableTwoFactor() {
        scope.launch {
            twoFactorBusy = true
            twoFactorMessage = ""
            try {
                val api = ApiClient.get(ctx)
                api.twoFactorDisable(TwoFactorDisable(twoFactorPassword, twoFactorCode))
                twoFactorEnabled = false
                twoFactorPassword = ""
                twoFactorCode = ""
                twoFactorMessage = "Двухфакторная защита выключена."
            } catch (e: Exception) {
                twoFactorMessage = toUserMessage(e)
            } finally {
                twoFactorBusy = false
            }
        }
    }

    // Reuses the TwoFactorDisable body to carry password and code. Only the code is cleared
    // afterwards, so the password stays filled for later actions.
    fun regenerateRecoveryCodes() {
        scope.launch {
            twoFactorBusy = true
            twoFactorMessage = ""
            try {
                val api = ApiClient.get(ctx)
                recoveryCodes = api.twoFactorRegenerate(TwoFactorDisable(twoFactorPassword, twoFactorCode)).recovery_codes
                twoFactorCode = ""
                twoFactorMessage = "Резервные коды обновлены. Старые коды больше не работают."
            } catch (e: Exception) {
                twoFactorMessage = toUserMessage(e)
            } finally {
                twoFactorBusy = false
            }
        }
    }

    // Runs once when the screen enters composition. Each refresh launches its own coroutine, so
    // the two requests run concurrently.
    LaunchedEffect(Unit) {
        refreshLinks()
        refreshTwoFactor()
    }

    // The callback ignores the per-permission result map and re-checks Permissions.hasMedia.
    // Auto-upload is turned on only when access is actually granted; otherwise the view model
    // error is set.
    val mediaPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (Permissions.hasMedia(ctx)) vm.updateAutoUpload(true)
        else vm.error = "Без доступа к фото автозагрузка не работает"
    }

    LaunchedEffect(Unit) { vm.loadUsage() }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Аккаунт", style = MaterialTheme.typography.titleMedium)
        Text("${vm.username} · ${vm.serverUrl}", style = MaterialTheme.typography.bodyMedium)

        // When usage is still null, nothing is drawn. A quota of zero or less is treated as
        // unlimited, which also avoids dividing by zero below.
        vm.usage?.let { u ->
            if (u.quota > 0) {
                Text(
                    "Занято ${formatSize(u.used)} из ${formatSize(u.quota)}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Example: used 3 GiB of a 4 GiB quota gives 0.75. A usage above the quota clamps
                // to 1. The value is recomputed only when u changes.
                val frac = remember(u) { (u.used.toFloat() / u.quota).coerceIn(0f, 1f) }
                LinearProgressIndicator(progress = { frac }, modifier = Modifier.fillMaxWidth())
            } else {
                Text(
                    "Занято ${formatSize(u.used)} (без ограничений)",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("Двухфакторная защита (2FA)", style = MaterialTheme.typography.titleMedium)
        val statusText = when (twoFactorEnabled) {
            true -> "Включена"
            false -> "Выключена"
            null -> "Проверка состояния…"
        }
        Text(statusText)
        // Shown only when 2FA is known to be off and no setup is pending, so setup cannot be
        // requested twice while a secret is on screen.
        if (twoFactorEnabled == false && twoFactorSecret.isBlank()) {
            OutlinedButton(
                onClick = { setupTwoFactor() },
                enabled = !twoFactorBusy,
            ) { Text("Начать настройку") }
        }
        if (twoFactorSecret.isNotBlank()) {
            Text("Добавьте этот секрет вручную в Google Authenticator, Aegis или другое TOTP-приложение. Тип: по времени, период 30 секунд.")
            Text(twoFactorSecret, style = MaterialTheme.typography.bodyMedium)
            if (twoFactorUri.isNotBlank()) {
                // Keyed on the URI, so the 256×256 per-pixel loop runs once per new setup URI
                // rather than on every recomposition.
                val qrBitmap = remember(twoFactorUri) {
                    val bits = QRCodeWriter().encode(twoFactorUri, BarcodeFormat.QR_CODE, 256, 256)
                    val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
                    for (x in 0 until 256) for (y in 0 until 256) {
                        bitmap.setPixel(x, y, if (bits[x, y]) Color.BLACK else Color.WHITE)
                    }
                    bitmap.asImageBitmap()
                }

                Image(
                    bitmap = qrBitmap,
                    contentDescription = "QR-код настройки 2FA",
                )
            }
            Text("Не передавайте секрет другим людям. После добавления в аутентификатор введите текущий шестизначный код.")
        }
        // The same field serves both enabling and, once 2FA is on, the disable and regenerate
        // actions. Input keeps only letters and digits and at most 16 of them, so "123 456"
        // becomes "123456".
        if (twoFactorSecret.isNotBlank() || twoFactorEnabled == true) {
            OutlinedTextField(
                value = twoFactorCode,
                onValueChange = { twoFactorCode = it.filter(Char::isLetterOrDigit).take(16) },
                label = { Text("Код из приложения или резервный код") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Enabling requires exactly six characters. The longer recovery codes the field allows are
        // only usable for disable and regenerate.
        if (twoFactorSecret.isNotBlank()) {
            Button(
                onClick = { confirmTwoFactor() },
                enabled = !twoFactorBusy && twoFactorCode.length == 6,
            ) { Text("Подтвердить и включить") }
        }
        // The acknowledge button only clears the local list, and nothing is sent to the server.
        // The codes cannot be shown again without regenerating them.
        if (recoveryCodes.isNotEmpty()) {
            Text("РЕЗЕРВНЫЕ КОДЫ (сохраните в безопасном месте):", style = MaterialTheme.typography.titleSmall)
            Text(recoveryCodes.joinToString("\n"))
            OutlinedButton(
                onClick = { recoveryCodes = emptyList() },
            ) { Text("Я сохранил резервные коды") }
        }
        // The password field and both buttons below appear only when 2FA is confirmed on. Each
        // button needs a non-blank password and a non-blank code.
        if (twoFactorEnabled == true) {
            OutlinedTextField(
                value = twoFactorPassword,
                onValueChange = { twoFactorPassword = it },
                label = { Text("Пароль от аккаунта") },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedButton(
                onClick = { disableTwoFactor() },
                enabled = !twoFactorBusy && twoFactorCode.isNotBlank() && twoFactorPassword.isNotBlank(),
            ) { Text("Выключить 2FA") }
        }
        if (twoFactorEnabled == true) {
            OutlinedButton(
                onClick = { regenerateRecoveryCodes() },
                enabled = !twoFactorBusy && twoFactorPassword.isNotBlank() && twoFactorCode.isNotBlank(),
            ) { Text("Обновить резервные коды") }
        }
        if (twoFactorMessage.isNotBlank()) Text(twoFactorMessage)

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("Автозагрузка фото", style = MaterialTheme.typography.titleMedium)

        // Turning the switch off always applies at once. Turning it on applies directly only if
        // media access is already held; otherwise the permission request runs and its callback
        // decides.
        SwitchRow(
            title = "Загружать фото на сервер",
            subtitle = "Upload / год / название месяца / файл",
            checked = vm.autoUpload,
            onChange = { on ->
                if (!on) vm.updateAutoUpload(false)
                else if (Permissions.hasMedia(ctx)) vm.updateAutoUpload(true)
                else mediaPermLauncher.launch(Permissions.media)
            },
        )

        Text("Режим синхронизации", style = MaterialTheme.typography.titleSmall)
        // The first element of each pair is the value stored and compared with vm.syncMode; the
        // second is the label shown.
        val modes = listOf(
            "manual" to "Вручную",
            "periodic" to "По расписанию",
            "available" to "При появлении возможности (сеть доступна)",
        )
        for ((value, label) in modes) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = vm.syncMode == value,
                    onClick = { vm.updateSyncMode(value) },
                )
                Text(label)
            }
        }
        // Interval choices appear only in periodic mode; the values are in minutes.
        if (vm.syncMode == "periodic") {
            Text("Периодичность (Android может отложить запуск)")
            val intervals = listOf(15L, 60L, 180L, 360L, 720L, 1440L)
            for (min in intervals) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = vm.syncIntervalMinutes == min,
                        onClick = { vm.updateSyncInterval(min) },
                    )
                    // Hours use integer division, so 180 shows as 3 and 1440 as 24; 15 is the only
                    // value labelled in minutes.
                    Text(if (min < 60) "$min минут" else "${min / 60} ч")
                }
            }
        }

        SwitchRow(
            title = "Только по Wi‑Fi",
            subtitle = "Не тратить мобильный интернет",
            checked = vm.wifiOnly,
            onChange = vm::updateWifiOnly,
        )
        SwitchRow(
            title = "Загружать видео",
            subtitle = null,
            checked = vm.uploadVideos,
            onChange = vm::updateUploadVideos,
        )
        SwitchRow(
            title = "Загрузить и уже сделанные фото",
            subtitle = "Иначе — только снимки с момента включения",
            checked = vm.uploadExisting,
            onChange = vm::updateUploadExisting,
        )

        Spacer(Modifier.height(4.dp))
        // This text comes from the SyncState.text flow collected at the top of the screen, so it
        // updates as sync progresses.
        Text(status, style = MaterialTheme.typography.bodyMedium)
        vm.info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Button(
            onClick = vm::syncNow,
            enabled = true,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Синхронизировать сейчас") }

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("Общие ссылки", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(
            onClick = { refreshLinks() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Обновить ссылки") }
        // Disabled while the loaded list is empty, which also covers the case where the list
        // failed to load.
        Button(
            onClick = { confirmAll = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = links.value.isNotEmpty(),
        ) { Text("Отозвать все ссылки") }
        // Keeps only folder links and removes duplicate paths, so several links to one folder
        // produce a single revoke button.
        val folderLinks = links.value.filter { it.is_folder }.map { it.path }.distinct()
        folderLinks.forEach { folder ->
            OutlinedButton(
                onClick = { confirmFolder = folder },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Отозвать ссылки папки: $folder") }
        }
        if (shareMessage.isNotBlank()) Text(shareMessage)

        // The dialog closes before the request starts. On success the local list is emptied
        // without fetching it again.
        if (confirmAll) {
            AlertDialog(
                onDismissRequest = { confirmAll = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmAll = false
                        scope.launch {
                            try {
                                ApiClient.get(ctx).revokeAllShares()
                                links.value = emptyList()
                                shareMessage = "Все ссылки отозваны"
                            } catch (e: Exception) {
                                shareMessage = e.message ?: "Не удалось отозвать ссылки"
                            }
                        }
                    }) { Text("Отозвать всё") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmAll = false }) { Text("Нет") }
                },
                title = { Text("Отозвать все ссылки") },
                text = { Text("Убрать доступ ко всем ссылкам на файлы и папки этого аккаунта?") },
            )
        }
        // A non-null confirmFolder opens this dialog for that path. After success only entries
        // whose path equals the folder exactly are dropped locally; all others stay until the next
        // refresh.
        confirmFolder?.let { folder ->
            AlertDialog(
                onDismissRequest = { confirmFolder = null },
                confirmButton = {
                    TextButton(onClick = {
                        confirmFolder = null
                        scope.launch {
                            try {
                                ApiClient.get(ctx).revokeFolderShares(RevokeFolderRequest(folder))
                                links.value = links.value.filterNot { it.path == folder }
                                shareMessage = "Ссылки папки отозваны"
                            } catch (e: Exception) {
                                shareMessage = e.message ?: "Не удалось отозвать ссылки"
                            }
                        }
                    }) { Text("Отозвать") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmFolder = null }) { Text("Нет") }
                },
                title = { Text("Отозвать ссылки папки") },
                text = { Text(folder) },
            )
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        OutlinedButton(
            onClick = vm::logout,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Выйти из аккаунта") }
    }
}

/**
 * Draws a labelled switch row: a title with an optional smaller subtitle on the left, and a switch
 * on the right whose changes go straight to onChange. The checked state comes from the caller, so
 * the switch only moves when the caller's value changes.
 */
@Composable
private fun SwitchRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weight lets the text column take all the width left over, which keeps the switch
        // pinned to the right edge even with long titles.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
