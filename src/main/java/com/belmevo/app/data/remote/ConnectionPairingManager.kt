/*
 * Turns a cloud relay response into stored connection settings. Both public calls get wsUrl, token
 * and subdomain from the API, one by redeeming a pairing code and the other by ensuring a relay.
 * Both then pass those values to the shared persist step. That step derives the instance type and
 * mode from the hermes flag, writes credentials, selected subdomain and mode to preferences, and
 * returns them to the caller.
 */
package com.belmevo.app.data.remote

import android.util.Log
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.ConnectionCredentials
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ConnectionPairingManager @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val prefs: PreferencesManager
) {

    companion object {
        private const val TAG = "ConnPairingManager"
    }

    data class PairOutcome(
        val wsUrl: String,
        val token: String,
        val subdomain: String,
        val instanceType: String,
        val connectionMode: String  // "myopenclaw" | "myhermes"
    )

    /**
     * Redeem a pairing code and persist the resulting credentials.
     */
    suspend fun bindWithPairingCode(code: String, hermes: Boolean): PairOutcome {
        /**
         * If the API call throws, persist never runs, so previously saved preferences stay
         * untouched.
         */
        val result = api.bindPairingCode(code)
        return persist(result.wsUrl, result.token, result.subdomain, hermes)
    }

    /**
     * Ensure a relay via the cloud API, then persist the credentials,
     * the selected relay subdomain and the connection mode.
     */
    suspend fun autoConnect(hermes: Boolean): PairOutcome {
        val result = api.ensureRelay()
        return persist(result.wsUrl, result.token, result.subdomain, hermes)
    }

    private suspend fun persist(
        wsUrl: String,
        token: String,
        subdomain: String,
        hermes: Boolean
    ): PairOutcome {
        // One flag sets both values: true gives "hermes" and "myhermes", false gives "relay" and
        // "myopenclaw".
        val instanceType = if (hermes) "hermes" else "relay"
        val connectionMode = if (hermes) "myhermes" else "myopenclaw"

        prefs.saveCredentials(
            ConnectionCredentials(
                wsUrl = wsUrl,
                token = token,
                instanceType = instanceType,
                subdomain = subdomain
            )
        )
        // The subdomain is saved twice, once inside the credentials and once as the selected
        // relay.
        prefs.setSelectedRelaySubdomain(subdomain)
        prefs.setConnectionMode(connectionMode)

        Log.d(TAG, "paired — mode=$connectionMode subdomain=$subdomain")

        return PairOutcome(
            wsUrl = wsUrl,
            token = token,
            subdomain = subdomain,
            instanceType = instanceType,
            connectionMode = connectionMode
        )
    }
}
