/*
 * Lets callers invoke this class like a function, handing voice recordings and chat messages to
 * mergeTimeline and returning its HomeTimelineItem list unchanged.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.VoiceRecording

private class HomeViewModelTimeline {
    operator fun invoke(
        voiceRecordings: List<VoiceRecording>,
        chatMessages: List<ChatMessage>,
    ): List<HomeTimelineItem> {
        return mergeTimeline(voiceRecordings, chatMessages)
    }
}
