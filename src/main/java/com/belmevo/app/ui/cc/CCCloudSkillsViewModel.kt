/*
 * Loads the skills catalog for a working directory from the remote API and exposes it as read-only
 * state flows, together with loading, bridge-offline and error values. Each load call takes a new
 * generation number, and only the newest call publishes its results, so an older request that
 * finishes late cannot overwrite newer state. A bridge-offline failure sets the offline flag and
 * its localized message. Any other exception sets a generic localized message. Neither kind of
 * failure clears the catalog.
 */
package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belmevo.app.data.model.CCSkillsCatalog
import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class CCCloudSkillsViewModel @Inject constructor(
    private val api: QuanemexCloudAPI
) : ViewModel() {

    private val _catalog = MutableStateFlow(CCSkillsCatalog(emptyList(), emptyList()))
    val catalog: StateFlow<CCSkillsCatalog> = _catalog.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _bridgeOffline = MutableStateFlow(false)
    val bridgeOffline: StateFlow<Boolean> = _bridgeOffline.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Incremented by every load call; a running request compares its captured number with this
     * value to decide whether it is still the newest.
     */
    private var loadGeneration = 0

    fun load(cwd: String) {
        // Taken before the coroutine starts, so two quick calls get 1 and 2, and only the
        // coroutine holding 2 may write results.
        val generation = ++loadGeneration
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            _bridgeOffline.value = false
            try {
                val result = api.getCCSkills(cwd, "cc")
                if (generation == loadGeneration) _catalog.value = result
            } catch (e: CCBridgeOfflineException) {
                if (generation == loadGeneration) {
                    _bridgeOffline.value = true
                    _error.value = L10n.ccCloudSkillsBridgeOffline
                }
            } catch (e: Exception) {
                if (generation == loadGeneration) {
                    _bridgeOffline.value = false
                    _error.value = L10n.ccCloudSkillsLoadFailed
                }
            } finally {
                // Only the newest request clears loading, so an older request that ends first
                // leaves the flag set until the current one finishes.
                if (generation == loadGeneration) _loading.value = false
            }
        }
    }
}
