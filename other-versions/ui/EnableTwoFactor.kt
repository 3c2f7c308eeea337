/*
 * Confirms two-factor setup by sending the entered code, then stores the returned recovery codes,
 * marks 2FA as on and clears the setup secret, URI and code from state. A failure leaves all of
 * these untouched and shows the exception text instead. The busy flag brackets the call and is
 * always reset in finally.
 */
package com.dalbelor.cloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.data.TwoFactorCode

suspend fun enableTwoFactor(
  context: Context,
  twoFactorBusy: MutableState<Boolean>,
  twoFactorMessage: MutableState<String>,
  twoFactorCode: MutableState<String>,
  recoveryCodes: MutableState<List<String>>,
  twoFactorEnabled: MutableState<Boolean>,
  twoFactorSecret: MutableState<String>,
  twoFactorUri: MutableState<String>,
) {
  setTwoFactorBusy(twoFactorBusy, true)
  setTwoFactorMessage(twoFactorMessage, "")
  try {
    val resp = ApiClient.get(context).twoFactorEnable(TwoFactorCode(readTwoFactorCode(twoFactorCode)))
    // A null recovery_codes field becomes an empty list, so state never holds null.
    setRecoveryCodes(recoveryCodes, resp.recovery_codes ?: emptyList())
    setTwoFactorEnabled(twoFactorEnabled, true)
    // Secret and URI are blanked only after a successful enable; on failure they stay so the user
    // can retry.
    setTwoFactorSecret(twoFactorSecret, "")
    setTwoFactorUri(twoFactorUri, "")
    setTwoFactorCode(twoFactorCode, "")
    setTwoFactorMessage(twoFactorMessage, "2FA включена. Сохраните резервные коды: они показываются один раз.")
  } catch (e: Exception) {
    setTwoFactorMessage(twoFactorMessage, e.message ?: "Неверный код")
  } finally {
    setTwoFactorBusy(twoFactorBusy, false)
  }
}
