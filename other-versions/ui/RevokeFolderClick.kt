/*
 * Click handler for one folder. It resets confirmFolder to null, then launches RevokeFolderAction
 * on scope for the folder given at construction, not the value confirmFolder held.
 */
package com.dalbelor.cloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.data.SharedLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RevokeFolderClick(
    private val scope: CoroutineScope,
    private val confirmFolder: MutableState<String?>,
    private val ctx: Context,
    private val folder: String,
    private val shareMessage: MutableState<String>,
    private val links: MutableState<List<SharedLink>>,
) : () -> Unit {
    override fun invoke() {
        confirmFolder.value = null
        scope.launch {
            // The scope is passed on so the action can hand it to refreshLinks.
            RevokeFolderAction(ctx, folder, shareMessage, scope, links).run()
        }
    }
}
