/*
 * Sets loadingOlder while the store's older() job is joined; the finally block clears the flag
 * even when the join is cancelled or throws.
 */
package com.belmevo.app.ui.dsh

import androidx.compose.runtime.MutableState

internal suspend fun loadOlder(
    store: DshStore,
    loadingOlder: MutableState<Boolean>,
) {
    loadingOlder.value = true
    try {
        val job = store.older()
        job.join()
    } finally {
        loadingOlder.value = false
    }
}
