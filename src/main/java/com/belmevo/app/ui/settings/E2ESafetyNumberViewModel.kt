/*
 * Fetches peer device keys for an engine and computes a safety number between this device's public
 * key and each peer's. It publishes the result as a `SafetyNumberState` flow. Verification marks
 * live only in memory. `markVerified` pins the key from the last load, and each later load drops
 * the mark if the server now returns a different key for that device. If no load has run before
 * marking, the first key seen on the next load is pinned instead.
 */
package com.belmevo.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class E2ESafetyNumberViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val keyStore: E2EKeyStore,
    @Suppress("UNUSED_PARAMETER") private val prefs: PreferencesManager,
) : ViewModel() {
    /**
     * Starts as Loading, and every `load` call resets it to Loading before fetching.
     */
    private val _state = MutableStateFlow<SafetyNumberState>(SafetyNumberState.Loading)
    val state: StateFlow<SafetyNumberState> = _state.asStateFlow()

    // Verified state is tracked in memory only.
    private val _verifiedPeers = MutableStateFlow<Set<String>>(emptySet())
    val verifiedPeers: StateFlow<Set<String>> = _verifiedPeers.asStateFlow()

    // Public key each verified peer had when it was marked, and the keys from the last load.
    private val verifiedKeys = mutableMapOf<String, String>()
    /**
     * Entries are overwritten per device on each load but never cleared, so a device missing from
     * a newer response keeps its older key here.
     */
    private val loadedKeys = mutableMapOf<String, String>()

    fun load(engine: String = "cc") {
        viewModelScope.launch {
            _state.value = SafetyNumberState.Loading
            try {
                val selfDeviceId = keyStore.deviceId()
                val selfPublicKey = keyStore.publicKeyB64()
                val resp = api.getPeerKeys(engine, selfDeviceId)
                val peerKeys = resp.optJSONArray("keys")
                val entries = mutableListOf<PeerSafetyEntry>()
                if (peerKeys != null) {
                    for (i in 0 until peerKeys.length()) {
                        val obj = peerKeys.getJSONObject(i)
                        val deviceId = obj.optString("deviceId", "")
                        val publicKey = obj.optString("publicKey", "")
                        // Entries lacking a device id or a public key are skipped without error.
                        if (deviceId.isNotBlank() && publicKey.isNotBlank()) {
                            // A failure here affects only this peer's entry, which shows the fixed
                            // fallback string instead of failing the whole load.
                            val sn = try {
                                E2ECrypto.safetyNumber(selfPublicKey, publicKey)
                            } catch (e: Throwable) {
                                "????-?????"
                            }
                            loadedKeys[deviceId] = publicKey
                            // Example: peer A was marked while showing key K1. If a later load
                            // returns K2, the pin and the mark are both removed and A is listed as
                            // unverified.
                            if (deviceId in _verifiedPeers.value) {
                                val verifiedKey = verifiedKeys[deviceId]
                                if (verifiedKey == null) {
                                    verifiedKeys[deviceId] = publicKey
                                } else if (verifiedKey != publicKey) {
                                    verifiedKeys.remove(deviceId)
                                    _verifiedPeers.value = _verifiedPeers.value - deviceId
                                }
                            }
                            // `_verifiedPeers` is read after the pin check, so an entry whose mark
                            // was just removed shows as unverified.
                            entries.add(PeerSafetyEntry(deviceId, publicKey, sn, deviceId in _verifiedPeers.value))
                        }
                    }
                }
                _state.value = SafetyNumberState.Loaded(selfDeviceId, entries)
            } catch (e: Exception) {
                DebugLogger.log("W", TAG, "load failed: ${e.message}")
                _state.value = SafetyNumberState.Error(e.message ?: L10n.e2eSafetyNumberLoadFailed)
            }
        }
    }

    /**
     * Patches the matching entry in the current Loaded state instead of reloading. If the state is
     * not Loaded, only the in-memory sets change.
     */
    fun markVerified(deviceId: String) {
        // Verified state is in-memory only.
        _verifiedPeers.value = _verifiedPeers.value + deviceId
        val shownKey = loadedKeys[deviceId]
        // When no key was loaded for this device, any earlier pin is cleared so the next load pins
        // a fresh one.
        if (shownKey != null) verifiedKeys[deviceId] = shownKey else verifiedKeys.remove(deviceId)
        val cur = _state.value
        if (cur is SafetyNumberState.Loaded) {
            _state.value = cur.copy(
                entries = cur.entries.map {
                    if (it.deviceId == deviceId) it.copy(isVerified = true) else it
                }
            )
        }
        viewModelScope.launch { }
    }

    companion object {
        private const val TAG = "E2ESafetyNumberVM"
        private const val PREFS_VERIFIED_PREFIX = "e2e_verified_peer_"
    }
}
