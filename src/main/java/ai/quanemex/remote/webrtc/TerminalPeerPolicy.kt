package ai.quanemex.remote.webrtc

/** What the terminal's data-only peer accepts from the computer. */
object TerminalPeerPolicy {
    /**
     * A terminal offer carries data channels and nothing else: at least one media section, and
     * every one of them "application". Audio or video sections are refused.
     */
    fun dataOnlyOffer(sdp: String): Boolean {
        val media = sdp.lineSequence().map { it.trimEnd('\r') }.filter { it.startsWith("m=") }.toList()
        return media.isNotEmpty() && media.all { it.startsWith("m=application ") }
    }
}
