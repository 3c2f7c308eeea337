/*
 * Revokes the shares of one folder. It sends the folder name wrapped in RevokeFolderRequest,
 * writes the revoked count to shareMessage and calls refreshLinks; a failure overwrites the
 * message with the exception text.
 */
package com.dalbelor.cloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.data.RevokeFolderRequest
import com.dalbelor.cloud.data.SharedLink
import kotlinx.coroutines.CoroutineScope

class RevokeFolderAction(
    private val ctx: Context,
    private val folder: String,
    private val shareMessage: MutableState<String>,
    private val scope: CoroutineScope,
    private val links: MutableState<List<SharedLink>>,
) {
    suspend fun run() {
        try {
            val r = ApiClient.get(ctx).revokeFolderShares(RevokeFolderRequest(folder))
            shareMessage.value = "Отозвано: ${r.revoked}"
            // Skipped when the request throws, so this action does not call refreshLinks after a
            // failed revoke.
            refreshLinks(scope, ctx, links, shareMessage)
        } catch (e: Exception) {
            shareMessage.value = e.message ?: "Ошибка"
        }
    }
}
