package com.dalbelor.cloud

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalbelor.cloud.ui.FilesScreen
import com.dalbelor.cloud.ui.RecoveryScreen
import com.dalbelor.cloud.ui.SettingsScreen
import com.dalbelor.cloud.ui.SharesScreen

/** The app's start: the sign-in form, the temporary-password form, or the app's screens. */
class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    when {
                        vm.passwordChangeRequired -> PasswordForm(vm)
                        !vm.loggedIn -> SignInForm(vm)
                        else -> AppScreens(vm)
                    }
                }
            }
        }
    }
}

@Composable
private fun FormColumn(vm: MainViewModel, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
        if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        vm.info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    }
}

@Composable
private fun SignInForm(vm: MainViewModel) {
    var server by rememberSaveable { mutableStateOf(vm.serverUrl) }
    var login by rememberSaveable { mutableStateOf(vm.username) }
    var password by rememberSaveable { mutableStateOf("") }
    var otp by rememberSaveable { mutableStateOf("") }
    FormColumn(vm) {
        Text("Вход в облако", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Адрес сервера") }, singleLine = true)
        OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("Логин") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(otp, { otp = it }, Modifier.fillMaxWidth(), label = { Text("Одноразовый код (если включена 2FA)") }, singleLine = true)
        Button(
            onClick = { vm.authenticate(server, login, password, register = false, otp = otp) },
            enabled = !vm.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Войти") }
        OutlinedButton(
            onClick = { vm.authenticate(server, login, password, register = true) },
            enabled = !vm.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Запросить аккаунт") }
    }
}

@Composable
private fun PasswordForm(vm: MainViewModel) {
    var current by rememberSaveable { mutableStateOf("") }
    var replacement by rememberSaveable { mutableStateOf("") }
    FormColumn(vm) {
        Text("Смените временный пароль", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            current, { current = it }, Modifier.fillMaxWidth(), label = { Text("Временный пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(
            replacement, { replacement = it }, Modifier.fillMaxWidth(), label = { Text("Новый пароль (не менее 12 символов)") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
        )
        Button(
            onClick = { vm.changeTemporaryPassword(current, replacement) },
            enabled = !vm.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Сменить пароль") }
    }
}

private val screens = listOf("Файлы", "По времени", "Настройки", "Ссылки", "Восстановление")

@Composable
private fun AppScreens(vm: MainViewModel) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        ScrollableTabRow(selectedTabIndex = tab) {
            screens.forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
            }
        }
        when (tab) {
            0 -> FilesScreen(vm)
            1 -> FilesScreen(vm, chronological = true)
            2 -> SettingsScreen(vm)
            3 -> SharesScreen()
            else -> RecoveryScreen()
        }
    }
}
