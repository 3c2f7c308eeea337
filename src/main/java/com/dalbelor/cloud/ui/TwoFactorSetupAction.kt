/*
 * Fetches two-factor setup data from the API client and stores the returned secret and otpauth URL
 * in their states. Any exception is shown in twoFactorMessage instead.
 */
package com.dalbelor.cloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.data.ApiClient

class TwoFactorSetupAction(
    private val ctx: Context,
    private val twoFactorBusy: MutableState<Boolean>,
    private val twoFactorMessage: MutableState<String>,
    private val twoFactorSecret: MutableState<String>,
    private val twoFactorUri: MutableState<String>,
) {
    suspend fun run() {
        twoFactorBusy.value = true
        // Clears any earlier error first, so a successful retry shows no stale message.
        twoFactorMessage.value = ""
        try {
            val r = ApiClient.get(ctx).twoFactorSetup()
            twoFactorSecret.value = r.secret
            twoFactorUri.value = r.otpauth_url
        } catch (e: Exception) {
            twoFactorMessage.value = e.message ?: "Ошибка настройки"
        } finally {
            // Sits in finally, so the busy flag drops on success and failure alike.
            twoFactorBusy.value = false
        }
    }
}
