package com.belmevo.app.ui.dsh

import androidx.compose.runtime.MutableState

internal suspend fun loadOlder(
    store: DshStore,
    loadingOlder: MutableState<Boolean>,
) {
    setLoadingOlder(loadingOlder, true)
    try {
        val job = store.older()
        job.join()
    } finally {
        setLoadingOlder(loadingOlder, false)
    }
}
