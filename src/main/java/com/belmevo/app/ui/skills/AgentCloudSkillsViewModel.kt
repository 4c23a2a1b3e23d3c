/*
 * Loads a skills catalog for an engine and an optional working directory from the injected API. It
 * exposes the catalog, along with loading, bridge-offline and error state, as read-only flows.
 * Each load call cancels any earlier one that is still running.
 */
package com.belmevo.app.ui.skills

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCSkillsCatalog
import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AgentCloudSkillsViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
) : ViewModel() {

    private val _catalog = MutableStateFlow(CCSkillsCatalog(emptyList(), emptyList()))
    val catalog: StateFlow<CCSkillsCatalog> = _catalog.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** True when the bridge is offline or unreachable. */
    private val _bridgeOffline = MutableStateFlow(false)
    val bridgeOffline: StateFlow<Boolean> = _bridgeOffline.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var loadJob: Job? = null

    fun load(engine: String, cwd: String?) {
        // Cancelling first stops a previous request from racing this one for the same flows.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            _error.value = null
            _bridgeOffline.value = false
            try {
                // The catalog is not cleared beforehand, so the last loaded one stays shown during
                // loading and after a failure.
                _catalog.value = api.getCloudSkills(cwd, engine)
            } catch (e: CancellationException) {
                // Rethrown so the generic branch below does not report a superseded request as a
                // load failure.
                throw e
            } catch (e: CCBridgeOfflineException) {
                _bridgeOffline.value = true
                _error.value = L10n.ccCloudSkillsBridgeOffline
            } catch (e: Exception) {
                _error.value = L10n.ccCloudSkillsLoadFailed
            } finally {
                // A cancelled job skips this, since the newer load has already set loading to
                // true.
                if (isActive) _loading.value = false
            }
        }
    }
}
