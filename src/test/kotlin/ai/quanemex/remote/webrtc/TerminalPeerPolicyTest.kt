/*
 * Checks that an SDP offer passes only with an application data-channel media line and no other. A
 * video media line, or no media line at all, fails.
 */
package ai.quanemex.remote.webrtc

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** R8: the terminal peer takes data channels only. */
class TerminalPeerPolicyTest {
    @Test
    fun onlyDataOffersAreAccepted() {
        assertTrue(TerminalPeerPolicy.dataOnlyOffer("v=0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"))
        assertFalse(TerminalPeerPolicy.dataOnlyOffer("v=0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n"))
        assertFalse(TerminalPeerPolicy.dataOnlyOffer("v=0\r\n"))
    }
}
