package com.belmevo.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.belmevo.app.data.model.VoiceRecording
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** DAO for the voice_recordings table. */
@Dao
interface VoiceRecordingDao {

    /**
     * REPLACE means inserting a row whose id already exists overwrites every column of the stored
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(recording: VoiceRecording)

    @Query("SELECT * FROM voice_recordings WHERE id = :id")
    suspend fun getById(id: String): VoiceRecording?

    /** Recent recordings for one mode, newest first. */
    @Query("SELECT * FROM voice_recordings WHERE connectionMode = :mode ORDER BY timestamp DESC LIMIT :limit")
    fun getRecent(mode: String, limit: Int = 50): Flow<List<VoiceRecording>>

    /** Recent recordings of one mode whose sttSource is one of [sources], newest first. */
    fun getRecentByModeSources(mode: String, sources: List<String>, limit: Int): Flow<List<VoiceRecording>> =
        getRecent(mode, -1).map { rows -> rows.filter { it.sttSource in sources }.take(limit) }

    /** Same feed across modes. */
    @Query("SELECT * FROM voice_recordings ORDER BY timestamp DESC LIMIT :limit")
    fun getAllRecent(limit: Int = 50): Flow<List<VoiceRecording>>

    /** Stores the transcript together with the transcription state. */
    @Query(
        """
        UPDATE voice_recordings
        SET transcript = :transcript,
            isTranscribing = :transcribing,
            transcriptionError = :error,
            sttSource = :sttSource
        WHERE id = :id
        """
    )
    /**
     * All four columns are written, so a null error clears the stored one.
     */
    suspend fun updateTranscript(
        id: String,
        transcript: String,
        transcribing: Boolean,
        error: String?,
        sttSource: String
    )

    /**
     * A null error clears any transcriptionError already stored.
     */
    @Query("UPDATE voice_recordings SET isTranscribing = :transcribing, transcriptionError = :error WHERE id = :id")
    suspend fun setTranscribing(id: String, transcribing: Boolean, error: String?)

    /** Updates the send status and the linked message id. */
    @Query("UPDATE voice_recordings SET sendStatus = :status, linkedMessageId = :linkedMessageId WHERE id = :id")
    suspend fun updateSend(id: String, status: String, linkedMessageId: String?)

    @Query("DELETE FROM voice_recordings WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM voice_recordings")
    suspend fun deleteAll()

    /** Rows in the outbox: those with a first failure time. Clearing firstFailedAt removes a row. */
    @Query("SELECT * FROM voice_recordings WHERE firstFailedAt IS NOT NULL")
    suspend fun outboxRows(): List<VoiceRecording>

    /** Sets [status] on every row linked to [linkedMessageId]. */
    @Query("UPDATE voice_recordings SET sendStatus = :status WHERE linkedMessageId = :linkedMessageId")
    suspend fun markSentByLinked(linkedMessageId: String, status: String)

    /** Rows beyond the newest [keep]. */
    @Query(
        "SELECT * FROM voice_recordings ORDER BY timestamp DESC LIMIT -1 OFFSET :keep"
    )
    /**
     * In SQLite, LIMIT -1 means no limit, so OFFSET alone skips the newest keep rows. For example,
     * 60 rows with keep 50 returns 10, and keep 0 returns all rows.
     */
    suspend fun olderThan(keep: Int): List<VoiceRecording>
}
