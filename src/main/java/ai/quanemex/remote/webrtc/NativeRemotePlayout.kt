/*
 * Process-wide playout-active flag and error count, set by audio track callbacks.
 */
package ai.quanemex.remote.webrtc

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal object NativeRemotePlayout {
    val active = AtomicBoolean(false)
    val errors = AtomicInteger(0)
}
