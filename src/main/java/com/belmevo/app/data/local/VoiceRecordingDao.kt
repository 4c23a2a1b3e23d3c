package com.belmevo.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.belmevo.app.data.model.VoiceRecording
import kotlinx.coroutines.flow.Flow

/** DAO for the voice_recordings table. */
@Dao
interface VoiceRecordingDao {

    /**
     * REPLACE means inserting a row whose id already exists overwrites every column of the stored
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(recording: VoiceRecording)

    @Query("SELECT * FROM voice_recordings WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): VoiceRecording?

    /** Recent recordings for one mode, newest first. */
    @Query("SELECT * FROM voice_recordings WHERE chatMode = :mode ORDER BY createdAt DESC LIMIT :limit")
    fun getRecent(mode: String, limit: Int = 50): Flow<List<VoiceRecording>>

    /** Same feed across modes. */
    @Query("SELECT * FROM voice_recordings ORDER BY createdAt DESC LIMIT :limit")
    fun getAllRecent(limit: Int = 50): Flow<List<VoiceRecording>>

    /** Stores the transcript together with the transcription state. */
    @Query(
        """
        UPDATE voice_recordings
        SET transcript = :transcript,
            isTranscribing = :transcribing,
            lastError = :error,
            sttSource = :sttSource
        WHERE id = :id
        """
    )
    /**
     * All four columns are written, so a null argument clears the stored transcript, error or
     * source.
     */
    suspend fun updateTranscript(
        id: String,
        transcript: String?,
        transcribing: Boolean,
        error: String?,
        sttSource: String?
    )

    /**
     * A null error clears any lastError already stored.
     */
    @Query("UPDATE voice_recordings SET isTranscribing = :transcribing, lastError = :error WHERE id = :id")
    suspend fun setTranscribing(id: String, transcribing: Boolean, error: String?)

    /** Updates the send status and the linked message id. */
    @Query("UPDATE voice_recordings SET sendStatus = :status, linkedMessageId = :linkedMessageId WHERE id = :id")
    suspend fun updateSend(id: String, status: String, linkedMessageId: String?)

    @Query("DELETE FROM voice_recordings WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM voice_recordings")
    suspend fun deleteAll()

    /** Rows still waiting to be sent that have a local audio file. */
    @Query(
        "SELECT * FROM voice_recordings " +
            "WHERE sendStatus IN ('pending', 'failed', 'uploading') AND localPath IS NOT NULL " +
            "ORDER BY createdAt ASC"
    )
    /**
     * Oldest first, so earlier recordings are retried first. 'uploading' rows are included, so a
     * row left mid-upload is picked up again.
     */
    suspend fun outboxRows(): List<VoiceRecording>

    /** Marks the newest unsent, unlinked row as sent under [linkedMessageId]. */
    @Query(
        "UPDATE voice_recordings SET sendStatus = :status, linkedMessageId = :linkedMessageId, lastSendError = NULL " +
            "WHERE linkedMessageId IS NULL AND sendStatus IN ('pending', 'failed', 'uploading') " +
            "AND id = (SELECT id FROM voice_recordings WHERE linkedMessageId IS NULL " +
            "AND sendStatus IN ('pending', 'failed', 'uploading') ORDER BY createdAt DESC LIMIT 1)"
    )
    /**
     * At most one row changes: the newest unlinked row that is pending, failed or uploading. Its
     * lastSendError is also cleared. If no such row exists, nothing is updated.
     */
    suspend fun markSentByLinked(linkedMessageId: String, status: String)

    /** Rows beyond the newest [keep]. */
    @Query(
        "SELECT * FROM (SELECT * FROM voice_recordings ORDER BY createdAt DESC LIMIT -1 OFFSET :keep)"
    )
    /**
     * In SQLite, LIMIT -1 means no limit, so OFFSET alone skips the newest keep rows. For example,
     * 60 rows with keep 50 returns 10, and keep 0 returns all rows.
     */
    suspend fun olderThan(keep: Int): List<VoiceRecording>
}
