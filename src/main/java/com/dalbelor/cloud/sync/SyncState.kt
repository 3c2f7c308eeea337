package com.dalbelor.cloud.sync

import kotlinx.coroutines.flow.MutableStateFlow

/** Живой статус ядра синхронизации. */
object SyncState {
    /**
     * Holds the latest text; a new collector receives the current value at once.
     */
    val text = MutableStateFlow("Ещё не запускалась")
}
