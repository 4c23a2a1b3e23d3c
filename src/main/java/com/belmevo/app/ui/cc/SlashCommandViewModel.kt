/*
 * Loads the slash-command catalog for an engine and working directory. It uses a fresh entry from
 * SlashCommandCache when there is one, and otherwise fetches the catalog through the API on
 * viewModelScope. A fetched catalog is written back to the cache. When the request throws, an
 * expired cached catalog is shown instead, and a localized error is published only if none exists.
 * The three state flows let the UI observe the catalog, whether a request is in flight, and the
 * error.
 */
package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCSkillsCatalog
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SlashCommandViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
) : ViewModel() {
    /**
     * The catalog starts with two empty lists, so observers see an empty catalog rather than null
     * before the first load finishes.
     */
    private val _catalog = MutableStateFlow(CCSkillsCatalog(emptyList(), emptyList()))
    val catalog: StateFlow<CCSkillsCatalog> = _catalog.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun load(engine: String, cwd: String?, forceRefresh: Boolean) {
        if (!forceRefresh) {
            // A cache hit returns before any coroutine starts, so loading is never set to true for
            // it.
            SlashCommandCache.fresh(engine, cwd)?.let {
                _catalog.value = it
                _error.value = null
                return
            }
        }

        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                val loaded = api.getCCSkills(cwd, engine)
                SlashCommandCache.put(engine, cwd, loaded)
                _catalog.value = loaded
            } catch (_: Exception) {
                // Fall back to an expired cached catalog when the request fails
                val stale = SlashCommandCache.stale(engine, cwd)
                // When a stale catalog is used, error stays null because it was cleared when the
                // request started.
                if (stale != null) {
                    _catalog.value = stale
                } else {
                    _error.value = if (L10n.isZh()) "命令暂时不可用" else "Commands unavailable"
                }
            } finally {
                _loading.value = false
            }
        }
    }
}
