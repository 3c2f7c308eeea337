/*
 * Coil error callback that stores a user-facing message through setMediaError.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

internal class MediaErrorLambda(private val mediaError: MutableState<String>) : (AsyncImagePainter.State.Error) -> Unit {
    override fun invoke(state: AsyncImagePainter.State.Error) {
        // A null throwable message is replaced with a fixed fallback text.
        setMediaError(mediaError, "Не удалось открыть оригинал: ${state.result.throwable.message ?: "ошибка сети или формата"}")
    }
}
