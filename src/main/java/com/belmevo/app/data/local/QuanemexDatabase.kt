package com.belmevo.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.VoiceRecording

/** The entities are the model rows themselves, as the generated QuanemexDatabase_Impl reads them. */
typealias ChatMessageEntity = ChatMessage
typealias VoiceRecordingEntity = VoiceRecording

/**
 * This version must equal the highest migration target, currently MIGRATION_9_10.
 */
@Database(
    entities = [ChatMessageEntity::class, VoiceRecordingEntity::class],
    version = 10,
    exportSchema = true,
)
abstract class QuanemexDatabase : RoomDatabase() {
    abstract fun chatMessageDao(): ChatMessageDao
    abstract fun voiceRecordingDao(): VoiceRecordingDao
}
