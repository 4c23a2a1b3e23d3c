/*
 * Lets the user give a support team access to end-to-end encrypted sessions, list the current
 * grants and revoke them, exposing the results as StateFlows for the UI. Every operation runs in
 * viewModelScope, clears the error, and raises a single shared loading flag that its finally block
 * lowers. A grant goes through several steps in order: check that the support key is present, make
 * sure a session key exists, wrap it, post it to the server, then reload the list. Errors and
 * success text stay in their flows until clearMessages resets them.
 */
package com.belmevo.app.ui.settings

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Grant/revoke support team access to E2E-encrypted sessions.
 *
 * Wraps the per-session CEK with the support public key before posting the grant.
 */
@HiltViewModel
class E2ESupportAccessViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val keyStore: E2EKeyStore,
) : ViewModel() {

    companion object {
        private const val TAG = "E2ESupportAccessVM"
        /**
         * Sent as expiresInHours with each new grant, so 72 hours gives three days of access.
         */
        private const val EXPIRES_IN_HOURS = 72
    }

    /**
     * Replaced in full by loadGrants and pruned in place by revokeGrant.
     */
    private val _grants = MutableStateFlow<List<SupportGrant>>(emptyList())
    val grants: StateFlow<List<SupportGrant>> = _grants.asStateFlow()

    /**
     * All three operations share this flag, and each resets it in finally, so it also drops after
     * an early return@launch.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _successMessage = MutableStateFlow<String?>(null)
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()

    fun loadGrants(engine: String = "cc") {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val json = api.getSupportGrants(engine)
                // If "grants" is absent, the empty list replaces any earlier grants. Missing
                // fields in an item become "" instead of throwing.
                val arr = json.optJSONArray("grants")
                val list = mutableListOf<SupportGrant>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val item = arr.getJSONObject(i)
                        list.add(SupportGrant(
                            id = item.optString("id", ""),
                            sessionId = item.optString("sessionId", ""),
                            expiresAt = item.optString("expiresAt", ""),
                            createdAt = item.optString("createdAt", ""),
                        ))
                    }
                }
                _grants.value = list
            } catch (e: Exception) {
                DebugLogger.log("W", TAG, "loadGrants: ${e.message}")
                // _grants is assigned only after the whole array parses, so a failure keeps the
                // previous list.
                _error.value = L10n.e2eSupportLoadFailed
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun grantAccess(sessionId: String, engine: String = "cc") {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val publicKeyB64 = E2ESupport.SUPPORT_PUBLIC_KEY_B64
                if (publicKeyB64 == null) {
                    _error.value = "Support key not provisioned yet — contact Exampleco team."
                    // return@launch inside try still runs the finally block, so isLoading returns
                    // to false.
                    return@launch
                }

                // Ensure we have a CEK for this session
                keyStore.ensureSessionKey(api, engine, sessionId)
                // ensureSessionKey runs first so that cekOrNull can find a key. If there is still
                // none, the grant stops here without posting anything.
                val cek = keyStore.cekOrNull(sessionId) ?: run {
                    _error.value = L10n.e2eSupportNoKey
                    return@launch
                }

                // Wrap CEK with support public key
                val wrappedCek = E2ECrypto.wrapCEK(cek, publicKeyB64, sessionId)

                // Post to server
                val body = JSONObject().apply {
                    put("sessionId", sessionId)
                    put("wrappedCek", wrappedCek)
                    put("expiresInHours", EXPIRES_IN_HOURS)
                }
                // The success message is set only if this call returns without throwing.
                // loadGrants then starts its own coroutine to refresh the list from the server,
                // instead of adding the grant locally.
                api.postSupportGrant(engine, body)
                _successMessage.value = L10n.e2eSupportGranted
                loadGrants(engine)
            } catch (e: Exception) {
                DebugLogger.log("W", TAG, "grantAccess: ${e.message}")
                // Produces "<failure text>: <exception message>", so the UI shows the cause next
                // to the localized text.
                _error.value = "${L10n.e2eSupportGrantFailed}: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun revokeGrant(grantId: String, engine: String = "cc") {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val ok = api.deleteSupportGrant(engine, grantId)
                if (ok) {
                    // Prunes locally only after the server confirms the delete, for example [a, b]
                    // with a revoked becomes [b], without fetching again.
                    _grants.value = _grants.value.filter { it.id != grantId }
                } else {
                    _error.value = L10n.e2eSupportRevokeFailed
                }
            } catch (e: Exception) {
                DebugLogger.log("W", TAG, "revokeGrant: ${e.message}")
                _error.value = "${L10n.e2eSupportRevokeFailed}: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Leaves grants and isLoading unchanged and resets only the two message flows.
     */
    fun clearMessages() {
        _error.value = null
        _successMessage.value = null
    }
}
