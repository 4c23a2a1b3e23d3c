/*
 * Fetches the skills catalog for a working directory from QuanemexCloudAPI and exposes it as
 * read-only StateFlows, along with loading, bridge-offline and error state. Each load call stamps
 * a generation number, and only the newest call may write its results, so an older fetch that
 * finishes late cannot overwrite newer state.
 */
package com.belmevo.app.ui.codex

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belmevo.app.data.model.CCSkillsCatalog
import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
public class CodexCloudSkillsViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
) : ViewModel() {
    private val _catalog: MutableStateFlow<CCSkillsCatalog> =
        MutableStateFlow(CCSkillsCatalog(emptyList(), emptyList()))

    public val catalog: StateFlow<CCSkillsCatalog> = _catalog.asStateFlow()

    private val _loading = MutableStateFlow(false)
    public val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _bridgeOffline = MutableStateFlow(false)
    public val bridgeOffline: StateFlow<Boolean> = _bridgeOffline.asStateFlow()

    private val _error: MutableStateFlow<String?> = MutableStateFlow(null)

    public val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Incremented on every load; each launched fetch compares its captured value against this to
     * tell whether a newer load has replaced it.
     */
    private var loadGeneration = 0

    public fun load(cwd: String) {
        // Example: load("a") takes generation 1, then load("b") takes 2; if the fetch for "a"
        // returns afterwards, 1 != 2, so its result is dropped.
        val generation = ++loadGeneration
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            _bridgeOffline.value = false

            try {
                val result = api.getCCSkills(cwd, "codex")
                // Only a success replaces the catalog, so after any failure the previously loaded
                // catalog stays visible.
                if (generation == loadGeneration) _catalog.value = result
            } catch (e: CCBridgeOfflineException) {
                if (generation == loadGeneration) {
                    _bridgeOffline.value = true
                    _error.value = L10n.codexCloudSkillsBridgeOffline
                }
            } catch (e: Exception) {
                // Any other exception leaves bridgeOffline false and sets the generic load-failed
                // message.
                if (generation == loadGeneration) {
                    _bridgeOffline.value = false
                    _error.value = L10n.codexCloudSkillsLoadFailed
                }
            } finally {
                // The finally block clears loading whether the fetch succeeds or throws, unless a
                // newer load has started.
                if (generation == loadGeneration) _loading.value = false
            }
        }
    }
}
