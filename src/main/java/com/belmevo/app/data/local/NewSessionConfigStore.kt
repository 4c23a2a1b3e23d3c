/*
 * Keeps the default options for starting a new CC or Codex session as strings in a private
 * preferences file. Each getter reads its key and falls back to a fixed default or to null. Each
 * setter goes through put, which writes or removes the key and then bumps revision. Observers
 * collect revision to learn that some setting changed; it carries only a counter, so they must
 * call the getters to get the values.
 */
package com.belmevo.app.data.local

import android.content.Context
import android.content.SharedPreferences

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class NewSessionConfigStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    companion object {
        private const val PREFS = "quanemex_new_session_config"
        const val CC_MODE_KEY = "quanemex_new_session_cc_mode"
        const val CC_EFFORT_KEY = "quanemex_new_session_cc_effort"
        const val CC_MODEL_KEY = "quanemex_new_session_cc_model"
        const val CODEX_APPROVAL_KEY = "quanemex_new_session_codex_approval"
        const val CODEX_EFFORT_KEY = "quanemex_new_session_codex_effort"
        const val CODEX_MODEL_KEY = "quanemex_new_session_codex_model"
        const val CODEX_SERVICE_TIER_KEY = "quanemex_new_session_codex_service_tier"
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Starts at 0 for each new instance and is not persisted, so it only signals changes made in
     * this process.
     */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    fun ccMode(): String = prefs.getString(CC_MODE_KEY, null) ?: "auto"

    fun setCCMode(value: String) = put(CC_MODE_KEY, value)

    fun ccEffort(): String {
        val raw = prefs.getString(CC_EFFORT_KEY, null) ?: "medium"
        // A stored value not in CCEffortValue.levels reads as medium, so unknown strings never
        // reach callers.
        return if (CCEffortValue.levels.contains(raw)) raw else "medium"
    }

    fun setCCEffort(value: String) = put(CC_EFFORT_KEY, value)

    /**
     * A blank stored string reads back as null, the same as an absent key.
     */
    fun ccModel(): String? = prefs.getString(CC_MODEL_KEY, null)?.takeIf { it.isNotBlank() }

    fun setCCModel(value: String?) = put(CC_MODEL_KEY, value)

    fun codexApproval(): String = prefs.getString(CODEX_APPROVAL_KEY, null) ?: "never"

    fun setCodexApproval(value: String) = put(CODEX_APPROVAL_KEY, value)

    fun codexEffort(): String = prefs.getString(CODEX_EFFORT_KEY, null) ?: "high"

    fun setCodexEffort(value: String) = put(CODEX_EFFORT_KEY, value)

    fun codexModel(): String? = prefs.getString(CODEX_MODEL_KEY, null)?.takeIf { it.isNotBlank() }

    fun setCodexModel(value: String?) = put(CODEX_MODEL_KEY, value)

    fun codexServiceTier(): String? =
        prefs.getString(CODEX_SERVICE_TIER_KEY, null)?.takeIf { it.isNotBlank() }

    fun setCodexServiceTier(value: String?) = put(CODEX_SERVICE_TIER_KEY, value)

    /**
     * Null removes the key so the getter returns its default, while any non-null value, even a
     * blank one, is stored as given. Revision rises by one on every call, even when the value is
     * unchanged.
     */
    private fun put(key: String, value: String?) {
        if (value == null) {
            prefs.edit().remove(key).apply()
        } else {
            prefs.edit().putString(key, value).apply()
        }
        _revision.value += 1
    }
}
