/*
 * Callable that clears confirmFolder to close the folder confirmation, then launches
 * revokeFolderSharesAndRefresh for its stored folder in the given scope.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState

import com.dalbelor.cloud.data.SharedLink

import kotlinx.coroutines.launch

class RevokeFolderSharesAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val confirmFolder: MutableState<String?>,
    private val ctx: android.content.Context,
    private val folder: String,
    private val shareMessage: MutableState<String>,
    private val links: MutableState<List<SharedLink>>,
) : () -> Unit {

    override fun invoke() {
        // Отзывает публичные ссылки папки после подтверждения.
        confirmFolder.value = null
        scope.launch {
            revokeFolderSharesAndRefresh(ctx, folder, shareMessage, scope, links)
        }
    }
}
