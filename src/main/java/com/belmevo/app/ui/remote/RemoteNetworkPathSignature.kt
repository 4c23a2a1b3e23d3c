/*
 * Builds a path key, fixed as unavailable unless network, transports and internet all exist;
 * sorted transports make their order irrelevant.
 */
package com.belmevo.app.ui.remote

object RemoteNetworkPathSignature {
    fun of(network: String?, transports: List<String>?, hasInternet: Boolean): RemoteNetworkPath {
        if (network == null || transports == null || !hasInternet) return RemoteNetworkPath(false, "false:unavailable")
        return RemoteNetworkPath(
            true,
            "true:$network:${transports.sorted().joinToString(",")}",
        )
    }
}
