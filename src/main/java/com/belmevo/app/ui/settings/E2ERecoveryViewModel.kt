/*
 * Gives the recovery screen the key store. Once a recovery is imported, it starts the account
 * coordinator's activation in `viewModelScope`, so the work is cancelled when the ViewModel is
 * cleared.
 */
package com.belmevo.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.crypto.E2EKeyStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class E2ERecoveryViewModel @Inject constructor(
    val keyStore: E2EKeyStore,
    private val coordinator: E2EAccountCoordinator,
) : ViewModel() {
    fun recoveryImported() {
        viewModelScope.launch { coordinator.activate() }
    }
}
