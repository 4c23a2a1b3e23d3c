/*
 * Turns AudioManager focus results into string states. From a state it then derives the playback
 * volume and whether recovery is due.
 */
package ai.quanemex.remote.webrtc

import android.media.AudioManager

object NativeRemoteAudioFocus {
    const val IDLE = "idle"
    const val GRANTED = "granted"
    const val DUCKED = "ducked"
    const val PAUSED = "paused"
    const val LOST = "lost"
    const val DENIED = "denied"
    const val GAIN_TYPE = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK

    /**
     * Any change not listed here maps to LOST, including permanent loss.
     */
    fun changeState(change: Int): String = when (change) {
        AudioManager.AUDIOFOCUS_GAIN -> GRANTED
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> DUCKED
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> PAUSED
        else -> LOST
    }

    fun requestState(result: Int): String = if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) GRANTED else DENIED

    // A denied request still plays at full volume.
    fun volume(state: String): Double =
        if (state == DUCKED) 0.2 else if (state == GRANTED || state == DENIED) 1.0 else 0.0

    /**
     * Only LOST and DENIED return true; PAUSED, DUCKED and IDLE do not.
     */
    fun shouldRecover(state: String): Boolean = state == LOST || state == DENIED
}
