/*
 * Writes a version-1 chat_messages table with raw SQL into the file Room will open. It then opens
 * that file with the chain MIGRATION_1_2 through MIGRATION_9_10. The old row must read back with
 * its content and with the newer boolean columns false. The version-1 file has no voice table, so
 * the voice DAO calls rely entirely on what the migrations create.
 */
package com.belmevo.app.data.local

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.belmevo.app.data.model.VoiceRecording
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A version-1 "belmevo.db" opens through the app's migrations with its history intact. */
@RunWith(RobolectricTestRunner::class)
class QuanemexDatabaseMigrationTest {
    @Test
    fun version1HistorySurvivesTheMigrationsToVersion10() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // The databases directory may not exist yet, so it is created first, and use closes the
        // file before Room opens it.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("belmevo.db").apply { parentFile?.mkdirs() }, null).use {
            it.execSQL(
                "CREATE TABLE chat_messages (messageId TEXT NOT NULL PRIMARY KEY, role TEXT NOT NULL, " +
                    "content TEXT NOT NULL, timestamp INTEGER NOT NULL, sessionKey TEXT NOT NULL, " +
                    "connectionMode TEXT NOT NULL, sendStatus TEXT, attachmentsJson TEXT, toolCallsJson TEXT)",
            )
            it.execSQL("INSERT INTO chat_messages VALUES ('m1', 'user', 'hello', 7, 'main', 'cloud', NULL, NULL, NULL)")
            // Room reads this user_version to decide that migration starts at 1→2.
            it.version = 1
        }

        // No destructive fallback is set, so any gap in the chain makes opening fail rather than
        // dropping the history.
        val db = Room.databaseBuilder(context, QuanemexDatabase::class.java, "belmevo.db").addMigrations(
            MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
            MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10,
        ).build()
        // single() also asserts that the migration neither lost nor duplicated the row.
        val old = db.chatMessageDao().getMessages("cloud", "main").first().single()
        assertEquals("hello", old.content)
        assertFalse(old.isProactive)
        assertFalse(old.neverLeftPhone)

        val voice = db.voiceRecordingDao()
        voice.insert(VoiceRecording(id = "v1", audioPath = "/a.wav", connectionMode = "cloud", timestamp = 1))
        voice.insert(VoiceRecording(id = "v2", audioPath = "/b.wav", connectionMode = "cloud", timestamp = 2))
        voice.setTranscribing("v2", false, "stt_failed")
        // Recordings come newest first by timestamp: v2 at 2, then v1 at 1.
        assertEquals(listOf("v2", "v1"), voice.getRecent("cloud", 50).first().map { it.id })
        assertEquals("stt_failed", voice.getById("v2")?.transcriptionError)
        // The cutoff 1 returns v1, whose timestamp is exactly 1, and excludes v2, so a row at the
        // cutoff counts as older.
        assertEquals(listOf("v1"), voice.olderThan(1).map { it.id })
        db.close()
    }
}
