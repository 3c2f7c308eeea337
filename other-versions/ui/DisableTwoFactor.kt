/*
 * Turns off two-factor authentication by sending the typed password and code to the server, then
 * flips the enabled flag off and wipes both typed fields from Compose state. The busy flag is set
 * before the request and reset in finally, so it clears on success and on failure alike.
 */
package com.dalbelor.cloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.data.TwoFactorDisable

suspend fun disableTwoFactor(
  context: Context,
  twoFactorBusy: MutableState<Boolean>,
  twoFactorMessage: MutableState<String>,
  twoFactorPassword: MutableState<String>,
  twoFactorCode: MutableState<String>,
  twoFactorEnabled: MutableState<Boolean>,
) {
  setTwoFactorBusy(twoFactorBusy, true)
  // Clears any earlier result so a stale message is not shown while the request runs.
  setTwoFactorMessage(twoFactorMessage, "")
  try {
    ApiClient.get(context).twoFactorDisable(
      TwoFactorDisable(
        password = readTwoFactorPassword(twoFactorPassword),
        code = readTwoFactorCode(twoFactorCode),
      ),
    )
    // Reached only if the request returned without throwing, so state changes here only after the
    // server accepted the disable.
    setTwoFactorEnabled(twoFactorEnabled, false)
    setTwoFactorCode(twoFactorCode, "")
    setTwoFactorPassword(twoFactorPassword, "")
    setTwoFactorMessage(twoFactorMessage, "2FA отключена")
  } catch (e: Exception) {
    // Falls back to a fixed text when the exception carries no message.
    setTwoFactorMessage(twoFactorMessage, e.message ?: "Ошибка отключения")
  } finally {
    setTwoFactorBusy(twoFactorBusy, false)
  }
}
