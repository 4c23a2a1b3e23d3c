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
     * Flags are reset before the request so an earlier offline state or error never outlives a
     * retry.
     */
    fun load(cwd: String) {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            _bridgeOffline.value = false
            try {
                // On any failure the previous catalog is kept, so the error shows over the last
                // good list.
                _catalog.value = api.getCCSkills(cwd, "cc")
            } catch (e: CCBridgeOfflineException) {
                _bridgeOffline.value = true
                _error.value = L10n.ccCloudSkillsBridgeOffline
            } catch (e: Exception) {
                _bridgeOffline.value = false
                _error.value = L10n.ccCloudSkillsLoadFailed
            } finally {
                _loading.value = false
            }
        }
    }
}
