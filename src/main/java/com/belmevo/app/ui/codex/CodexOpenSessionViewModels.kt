/*
 * Resolves a Hilt-built session ViewModel through two scopes: a CodexOpenSessionStores holder kept
 * by the current ViewModelStoreOwner, then a per-identity store wrapped in an owner that also
 * carries the host's default factory.
 */
package com.belmevo.app.ui.codex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Returns the session ViewModel held in a per-identity store that outlives
 * the current composition.
 */
@Composable
fun rememberCodexOpenSessionViewModel(identity: Long): CodexSessionViewModel {
    val host = checkNotNull(LocalViewModelStoreOwner.current)
    val anchorExtras = (host as? HasDefaultViewModelProviderFactory)
        ?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    val stores = viewModel<CodexOpenSessionStores>(
        viewModelStoreOwner = host,
        extras = anchorExtras,
    )
    // Remembered on stores and identity, so recompositions reuse one owner and a changed identity
    // builds a new owner over the store that storeFor returns for it.
    val owner = remember(stores, identity) {
        val store = stores.storeFor(identity)
        CodexOpenSessionOwner(store, host as HasDefaultViewModelProviderFactory)
    }
    return hiltViewModel(
        viewModelStoreOwner = owner,
        key = "codex-open-session",
    )
}
