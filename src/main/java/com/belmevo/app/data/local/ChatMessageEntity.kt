package com.belmevo.app.data.local

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.VoiceRecording

/** The entities are the model rows themselves, as the generated QuanemexDatabase_Impl reads them. */
typealias ChatMessageEntity = ChatMessage
typealias VoiceRecordingEntity = VoiceRecording
