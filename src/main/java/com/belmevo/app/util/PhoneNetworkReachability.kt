package com.belmevo.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the phone has a default network, as one app-wide flow: every caller gets the same
 * StateFlow, which follows the default network from the first call on.
 */
object PhoneNetworkReachability {
    /** The flow with the application it follows; a new application (as in tests) gets its own. */
    @Volatile
    private var shared: Pair<Context, StateFlow<Boolean>>? = null

    fun online(context: Context): StateFlow<Boolean> {
        val app = context.applicationContext
        shared?.takeIf { it.first === app }?.let { return it.second }
        return synchronized(this) {
            shared?.takeIf { it.first === app }?.second ?: follow(app).also { shared = app to it }
        }
    }

    private fun follow(context: Context): StateFlow<Boolean> {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val state = MutableStateFlow(manager.activeNetwork != null)
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                state.value = true
            }

            override fun onLost(network: Network) {
                state.value = false
            }
        })
        return state.asStateFlow()
    }
}
