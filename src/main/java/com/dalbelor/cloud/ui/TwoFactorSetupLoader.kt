/*
 * Fetches two-factor setup data and stores the secret and otpauth URL in their states, while
 * twoFactorBusy marks the request as in progress.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState

import com.dalbelor.cloud.data.ApiClient

suspend fun loadTwoFactorSetup(
    ctx: android.content.Context,
    twoFactorBusy: MutableState<Boolean>,
    twoFactorMessage: MutableState<String>,
    twoFactorSecret: MutableState<String>,
    twoFactorUri: MutableState<String>,
) {
    // Загружает данные для настройки 2FA.
    twoFactorBusy.value = true
    // Clears the previous message before the new attempt.
    twoFactorMessage.value = ""
    try {
        val api = ApiClient.get(ctx)
        val setup = api.twoFactorSetup()
        twoFactorSecret.value = setup.secret
        twoFactorUri.value = setup.otpauth_url
    } catch (e: Exception) {
        twoFactorMessage.value = e.message ?: "Ошибка настройки"
    } finally {
        // Runs on success and failure alike, so busy is reset after an exception too.
        twoFactorBusy.value = false
    }
}
