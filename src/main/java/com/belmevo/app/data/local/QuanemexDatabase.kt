/*
 * Room database over the chat message and voice recording tables at schema version 10, with one
 * DAO per table.
 */
package com.belmevo.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [ChatMessageEntity::class, VoiceRecordingEntity::class],
    version = 10,
    exportSchema = true,
)
abstract class QuanemexDatabase : RoomDatabase() {
    abstract fun chatMessageDao(): ChatMessageDao
    abstract fun voiceRecordingDao(): VoiceRecordingDao
}
