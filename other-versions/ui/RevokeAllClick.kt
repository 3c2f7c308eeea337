/*
 * Click handler for the bulk revoke. It closes the confirmation, then launches the revoke on the
 * given scope, so the click returns without waiting for the network.
 */
package com.dalbelor.cloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.data.SharedLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RevokeAllClick(
    private val scope: CoroutineScope,
    private val confirmAll: MutableState<Boolean>,
    private val ctx: Context,
    private val shareMessage: MutableState<String>,
    private val links: MutableState<List<SharedLink>>,
) : () -> Unit {
    override fun invoke() {
        // Reset before launching, so the dialog closes even if the request later fails.
        confirmAll.value = false
        scope.launch {
            RevokeAllSharesAction(ctx, shareMessage, scope, links).run()
        }
    }
}
