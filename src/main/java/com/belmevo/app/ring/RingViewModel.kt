package com.belmevo.app.ring

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.SupabaseAuth
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/** The ring screens' view of [RingManager], with the signed-in account they act for. */
@HiltViewModel
class RingViewModel @Inject constructor(
    val ring: RingManager,
    prefs: PreferencesManager,
    auth: SupabaseAuth,
) : ViewModel() {
    val account: StateFlow<String?> = auth.currentUserIdFlow
    val developerMode: Flow<Boolean> = prefs.developerMode.map { it == true }

    fun retrieve(offline: RingManager.Offline) = ring.retrieveOffline(offline.id)

    fun discard(offline: RingManager.Offline) = ring.deleteOffline(offline.id)

    /** Takes a placed draft back from the composer, so it can be placed again. */
    fun cancel(claim: RecordingId) = ring.recoverDraft(claim)

    /** Lost recordings were overwritten on the ring and cannot be fetched; this clears the notice. */
    fun retryLost() = ring.acknowledgeLoss()
}
