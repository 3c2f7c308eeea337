/*
 * Asks the server for a fresh set of recovery codes and replaces the list in state with the one
 * returned. It authenticates with the same password-and-code body used for disabling. Unlike the
 * other two flows, it does not clear the message before the request and does not clear the
 * password afterwards.
 */
package com.dalbelor.cloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.data.TwoFactorDisable

suspend fun regenerateRecoveryCodes(
  context: Context,
  twoFactorBusy: MutableState<Boolean>,
  twoFactorPassword: MutableState<String>,
  twoFactorCode: MutableState<String>,
  recoveryCodes: MutableState<List<String>>,
  twoFactorMessage: MutableState<String>,
) {
  setTwoFactorBusy(twoFactorBusy, true)
  try {
    // The request body is the TwoFactorDisable type, filled from the current password and code
    // state.
    val resp = ApiClient.get(context).twoFactorRegenerate(
      TwoFactorDisable(
        password = readTwoFactorPassword(twoFactorPassword),
        code = readTwoFactorCode(twoFactorCode),
      ),
    )
    setRecoveryCodes(recoveryCodes, resp.recovery_codes ?: emptyList())
    setTwoFactorMessage(twoFactorMessage, "Предыдущие резервные коды недействительны")
    // Only the code is blanked here; the password field keeps its value.
    setTwoFactorCode(twoFactorCode, "")
  } catch (e: Exception) {
    setTwoFactorMessage(twoFactorMessage, e.message ?: "Ошибка перевыпуска")
  } finally {
    setTwoFactorBusy(twoFactorBusy, false)
  }
}
