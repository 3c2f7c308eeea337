/*
 * Revokes one folder's links by sending its name in a RevokeFolderRequest, shows the revoked
 * count, then calls refreshLinks.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState

import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.data.RevokeFolderRequest
import com.dalbelor.cloud.data.SharedLink

suspend fun revokeFolderSharesAndRefresh(
    ctx: android.content.Context,
    folder: String,
    shareMessage: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    links: MutableState<List<SharedLink>>,
) {
    // Отзывает ссылки папки и обновляет список.
    try {
        val api = ApiClient.get(ctx)
        val resp = api.revokeFolderShares(RevokeFolderRequest(folder))
        shareMessage.value = "Отозвано: ${resp.revoked}"
        refreshLinks(scope, ctx, links, shareMessage)
    } catch (e: Exception) {
        // Catches failures from both the request and refreshLinks, and a null exception message
        // falls back to the fixed error text.
        shareMessage.value = e.message ?: "Ошибка"
    }
}
