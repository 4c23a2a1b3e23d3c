/*
 * Keeps at most one ViewModelStore, tied to a numeric identity. Asking for a different identity
 * clears the old store's view models before making a new one, and clearing this view model clears
 * the last store.
 */
package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore

class CodexOpenSessionStores : ViewModel() {
    private var identity: Long? = null
    private var store: ViewModelStore? = null

    fun storeFor(next: Long): ViewModelStore {
        val current = store
        if (current != null && identity == next) return current
        current?.clear()
        return ViewModelStore().also {
            identity = next
            store = it
        }
    }

    override fun onCleared() {
        store?.clear()
        store = null
        identity = null
        super.onCleared()
    }
}
