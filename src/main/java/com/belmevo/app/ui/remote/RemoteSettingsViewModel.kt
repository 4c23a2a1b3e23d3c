/*
 * Backs remote-host settings: a quality profile and a clipboard-sync flag kept in private
 * preferences, plus renaming, listing recent sessions and removing a host through the cloud API.
 * Renaming and listing suspend in the caller's coroutine, while removal launches in the view model
 * scope.
 */
package com.belmevo.app.ui.remote

import dagger.hilt.android.lifecycle.HiltViewModel
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.json.JSONException

@HiltViewModel
class RemoteSettingsViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val covers: RemoteHostCoverRepository,
    private val accounts: AccountSubscriptionStore,
    @ApplicationContext context: Context,
) : ViewModel() {

    /**
     * Both settings read and write this file on every access, so the view model caches nothing.
     */
    private val prefs = context.getSharedPreferences("quanemex_remote", Context.MODE_PRIVATE)
    val removal = RemoteHostRemoval()

    var quality: RemoteQualityProfile
        get() = RemoteQualityProfile.resolved(prefs.getString("quanemex_remote_quality", null))
        set(value) {
            // apply() writes to disk in the background, but the in-memory preferences change at
            // once, so reading quality straight after already sees the new value.
            prefs.edit().putString("quanemex_remote_quality", value.raw).apply()
        }

    var clipboardSync: Boolean
        get() = RemoteClipboardSync.isEnabled(prefs)
        set(value) = RemoteClipboardSync.setEnabled(prefs, value)

    @Throws(JSONException::class)
    suspend fun rename(hostId: String, name: String) {
        api.renameRemoteHost(hostId, name)
    }

    suspend fun recent(hostId: String): List<RemoteCloudSession> =
        api.listRemoteSessions(hostId)

    fun remove(hostId: String) {
        // The account is read before the launch, so the cover is removed for the owner current at
        // the call, even if the account changes while the coroutine runs.
        val owner = accounts.state.value.account
        viewModelScope.launch {
            removal.perform(hostId) {
                // Revocation runs first. If it throws, the rest of this block is skipped and the
                // cover is kept.
                api.revokeRemoteHost(hostId)
                covers.remove(hostId, owner)
            }
        }
    }
}
