/*
 * ICE server entry whose toString hides the URLs, username and credential.
 */
package ai.quanemex.remote.webrtc

data class NativeIceServer(val urls: List<String>, val username: String? = null, val credential: String? = null) {
    override fun toString() = "NativeIceServer(redacted)"
}
