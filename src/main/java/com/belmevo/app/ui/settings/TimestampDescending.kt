/*
 * Orders recordings newest first by comparing timestamps in reverse, so a timestamp of 200 sorts
 * before 100.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.model.VoiceRecording

private class TimestampDescending : Comparator<VoiceRecording> {
    override fun compare(first: VoiceRecording, second: VoiceRecording): Int =
        compareValues(second.timestamp, first.timestamp)
}
