/*
 * Notice kinds a streaming voice completion can carry as its failure.
 */
package com.belmevo.app.voice

enum class StreamingVoiceNotice {
    NO_PERMISSION,
    NETWORK_ERROR,
    NO_SPEECH,
    TIMEOUT,
    LOCAL_SAVE_FAILED,
}
