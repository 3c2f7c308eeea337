/*
 * Revokes every share through the API client, writes the revoked count to shareMessage, then calls
 * refreshLinks with the same scope and states; any exception replaces the message instead.
 */
package com.dalbelor.cloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.data.SharedLink
import kotlinx.coroutines.CoroutineScope

class RevokeAllSharesAction(
    private val ctx: Context,
    private val shareMessage: MutableState<String>,
    private val scope: CoroutineScope,
    private val links: MutableState<List<SharedLink>>,
) {
    suspend fun run() {
        try {
            val r = ApiClient.get(ctx).revokeAllShares()
            shareMessage.value = "Отозвано: ${r.revoked}"
            // Reached only after a successful revoke, so a failed request skips the refresh.
            refreshLinks(scope, ctx, links, shareMessage)
        } catch (e: Exception) {
            shareMessage.value = e.message ?: "Ошибка"
        }
    }
}
