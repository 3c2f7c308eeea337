/*
 * Revokes every shared link through the API client, shows the revoked count in shareMessage, then
 * calls refreshLinks to reload links.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState

import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.data.SharedLink

suspend fun revokeAllSharesAndRefresh(
    ctx: android.content.Context,
    shareMessage: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    links: MutableState<List<SharedLink>>,
) {
    // Отзывает все ссылки и обновляет список.
    try {
        val api = ApiClient.get(ctx)
        val resp = api.revokeAllShares()
        shareMessage.value = "Отозвано: ${resp.revoked}"
        refreshLinks(scope, ctx, links, shareMessage)
    } catch (e: Exception) {
        // Any exception, whether from the API call or from refreshLinks, replaces the message, and
        // a null message falls back to fixed text.
        shareMessage.value = e.message ?: "Ошибка"
    }
}
