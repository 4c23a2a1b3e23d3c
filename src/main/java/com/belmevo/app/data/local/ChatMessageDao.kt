/*
 * Stores the chat history of each connection mode and session in one Room table, and every ordered
 * query sorts by the pair (timestamp, messageId) except getRecent, so rows with equal timestamps
 * still keep a fixed order. Paging works on keys: newestKeys, keysBefore and keysAfter return
 * (timestamp, messageId) boundaries without loading content, and newestWindow, windowFrom and
 * windowBetween turn such boundaries into live Flows of rows. A user row's send state moves
 * between null, "sending" and "failed" through guarded UPDATEs whose returned row counts tell the
 * caller whether the guard matched. The two @Transaction methods run their isCurrent check inside
 * the same transaction as the write.
 */
package com.belmevo.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.belmevo.app.data.model.ChatMessage
import kotlinx.coroutines.flow.Flow

/** DAO for the chat_messages table. Rows are ordered by (timestamp, messageId). */
@Dao
interface ChatMessageDao {

    /**
     * REPLACE means a row that clashes on a unique key overwrites the stored one;
     * acknowledgeIfCurrent relies on this to write the merged row over an existing canonical row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: ChatMessage)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(messages: List<ChatMessage>)

    @Update
    suspend fun update(message: ChatMessage)

    /** Writes [messages] only while [isCurrent] holds; false when the write was refused. */
    @Transaction
    suspend fun insertHistoryIfCurrent(messages: List<ChatMessage>, isCurrent: () -> Boolean): Boolean {
        // When the check fails here, nothing is written and the caller sees false.
        if (!isCurrent()) return false
        insertAll(messages)
        return true
    }

    /**
     * Re-keys the pending row [localId] to the server's [serverId] (merged with any canonical row
     * already stored), only while [isCurrent] holds. False when nothing was acknowledged.
     */
    @Transaction
    suspend fun acknowledgeIfCurrent(
        localId: String,
        serverId: String,
        mode: String,
        session: String,
        targetDelivered: Boolean,
        isCurrent: () -> Boolean,
    ): Boolean {
        if (!isCurrent()) return false
        // merge gets the pending row and any row already stored under serverId, either of which
        // may be null; a null result returns false before anything is deleted or written.
        val merged = ChatAcknowledgementPolicy.merge(
            getMessage(mode, session, localId),
            getMessage(mode, session, serverId),
            serverId,
            mode,
            session,
        ) ?: return false
        // When the ids differ, the pending row is removed so only the server-keyed row remains;
        // when they match, the REPLACE insert below overwrites it in place.
        if (localId != serverId) deleteById(localId)
        // With targetDelivered, the stored row carries ChatMessage.TARGET_DELIVERED whatever
        // turnStatus merge produced.
        insert(if (targetDelivered) merged.copy(turnStatus = ChatMessage.TARGET_DELIVERED) else merged)
        return true
    }

    @Query("SELECT * FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :sessionKey ORDER BY timestamp ASC, messageId ASC")
    fun getMessages(mode: String, sessionKey: String): Flow<List<ChatMessage>>

    /**
     * The inner query takes the newest rows, newest first, and the outer query flips them back to
     * oldest first. With 200 rows and limit 50, it emits rows 151 to 200 in ascending order.
     */
    @Query("SELECT * FROM (SELECT * FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :sessionKey ORDER BY timestamp DESC, messageId DESC LIMIT :limit) ORDER BY timestamp ASC, messageId ASC")
    fun newestWindow(mode: String, sessionKey: String, limit: Int): Flow<List<ChatMessage>>

    /**
     * The two conditions together mean (timestamp, messageId) is at or after (fromTs, fromId),
     * compared first by timestamp and then by id. With fromTs 100 and fromId "b", row (100, "a")
     * is left out, while (100, "b") and (101, "a") are kept. If more than limit rows qualify, the
     * newest limit rows are returned.
     */
    @Query("SELECT * FROM (SELECT * FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :sessionKey AND timestamp >= :fromTs AND (timestamp > :fromTs OR messageId >= :fromId) ORDER BY timestamp DESC, messageId DESC LIMIT :limit) ORDER BY timestamp ASC, messageId ASC")
    fun windowFrom(mode: String, sessionKey: String, fromTs: Long, fromId: String, limit: Int): Flow<List<ChatMessage>>

    /**
     * Both bounds are inclusive; when the range holds more than limit rows, the newest ones near
     * (toTs, toId) are kept and the oldest are dropped.
     */
    @Query("SELECT * FROM (SELECT * FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :sessionKey AND timestamp >= :fromTs AND (timestamp > :fromTs OR messageId >= :fromId) AND timestamp <= :toTs AND (timestamp < :toTs OR messageId <= :toId) ORDER BY timestamp DESC, messageId DESC LIMIT :limit) ORDER BY timestamp ASC, messageId ASC")
    fun windowBetween(mode: String, sessionKey: String, fromTs: Long, fromId: String, toTs: Long, toId: String, limit: Int): Flow<List<ChatMessage>>

    /**
     * Only the sort keys come back, newest first, so boundaries can be found without loading
     * message content.
     */
    @Query("SELECT timestamp, messageId FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :sessionKey ORDER BY timestamp DESC, messageId DESC LIMIT :limit")
    suspend fun newestKeys(mode: String, sessionKey: String, limit: Int): List<ChatPaperKeyRow>

    /**
     * Keys strictly before (ts, id), nearest first; the last key returned is the oldest in the
     * page.
     */
    @Query("SELECT timestamp, messageId FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :sessionKey AND timestamp <= :ts AND (timestamp < :ts OR messageId < :id) ORDER BY timestamp DESC, messageId DESC LIMIT :limit")
    suspend fun keysBefore(mode: String, sessionKey: String, ts: Long, id: String, limit: Int): List<ChatPaperKeyRow>

    /**
     * Keys strictly after (ts, id), nearest first in ascending order, the mirror of keysBefore.
     */
    @Query("SELECT timestamp, messageId FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :sessionKey AND timestamp >= :ts AND (timestamp > :ts OR messageId > :id) ORDER BY timestamp ASC, messageId ASC LIMIT :limit")
    suspend fun keysAfter(mode: String, sessionKey: String, ts: Long, id: String, limit: Int): List<ChatPaperKeyRow>

    /**
     * Uses the same strict predicate as keysBefore, so it answers whether an older page exists
     * without fetching one.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :sessionKey AND timestamp <= :ts AND (timestamp < :ts OR messageId < :id))")
    suspend fun hasRowsBefore(mode: String, sessionKey: String, ts: Long, id: String): Boolean

    /**
     * Null when the session has no rows.
     */
    @Query("SELECT messageId FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :sessionKey ORDER BY timestamp ASC, messageId ASC LIMIT 1")
    suspend fun oldestId(mode: String, sessionKey: String): String?

    @Query("SELECT * FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :sessionKey AND messageId IN (:ids)")
    suspend fun getMessagesByIds(mode: String, sessionKey: String, ids: List<String>): List<ChatMessage>

    /**
     * User-role rows strictly older than (ts, id), newest first.
     */
    @Query("SELECT * FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :sessionKey AND role = 'user' AND timestamp <= :ts AND (timestamp < :ts OR messageId < :id) ORDER BY timestamp DESC, messageId DESC LIMIT :limit")
    suspend fun userRowsBefore(mode: String, sessionKey: String, ts: Long, id: String, limit: Int): List<ChatMessage>

    /**
     * A live Flow of the earliest user rows in the session, oldest first.
     */
    @Query("SELECT * FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :sessionKey AND role = 'user' ORDER BY timestamp ASC, messageId ASC LIMIT :limit")
    fun firstUserRows(mode: String, sessionKey: String, limit: Int): Flow<List<ChatMessage>>

    /**
     * Covers every session of the mode in one ordered list.
     */
    @Query("SELECT * FROM chat_messages WHERE connectionMode = :mode ORDER BY timestamp ASC, messageId ASC")
    fun getAllMessagesForMode(mode: String): Flow<List<ChatMessage>>

    /**
     * Null when no row in that mode and session has this id.
     */
    @Query("SELECT * FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :session AND messageId = :id LIMIT 1")
    suspend fun getMessage(mode: String, session: String, id: String): ChatMessage?

    @Query("SELECT * FROM chat_messages WHERE connectionMode = :mode AND messageId = :id LIMIT 1")
    suspend fun getMessageById(mode: String, id: String): ChatMessage?

    @Query("SELECT * FROM chat_messages WHERE connectionMode = :mode AND role = 'user' AND sendStatus = :status ORDER BY timestamp ASC, messageId ASC")
    suspend fun getUserRowsWithStatus(mode: String, status: String): List<ChatMessage>

    /**
     * A plain substring match on the raw JSON text, across all modes and sessions, so any row
     * whose attachment JSON contains "localPath" anywhere is returned.
     */
    @Query("SELECT attachmentsJson FROM chat_messages WHERE attachmentsJson LIKE '%localPath%'")
    suspend fun attachmentsWithLocalFiles(): List<String>

    /**
     * Every user row of the mode, across all its sessions.
     */
    @Query("SELECT * FROM chat_messages WHERE connectionMode = :mode AND role = 'user' ORDER BY timestamp ASC, messageId ASC")
    suspend fun userRows(mode: String): List<ChatMessage>

    /**
     * Counts rows in every session of the mode.
     */
    @Query("SELECT COUNT(*) FROM chat_messages WHERE connectionMode = :mode")
    suspend fun countForMode(mode: String): Int

    /**
     * Matches the id in any mode or session.
     */
    @Query("SELECT COUNT(*) FROM chat_messages WHERE messageId = :messageId")
    suspend fun countById(messageId: String): Int

    /**
     * Sorted by timestamp only, so the order among rows with equal timestamps is not fixed.
     */
    @Query("SELECT * FROM chat_messages ORDER BY timestamp DESC LIMIT :limit")
    fun getRecent(limit: Int): Flow<List<ChatMessage>>

    /**
     * A live count of every row in the table.
     */
    @Query("SELECT COUNT(*) FROM chat_messages")
    fun countAll(): Flow<Int>

    /**
     * Only a user row in the given mode and session is changed; a row with the same id elsewhere
     * is left alone.
     */
    @Query("UPDATE chat_messages SET turnStatus = 'target_delivered' WHERE messageId = :id AND connectionMode = :mode AND sessionKey = :session AND role = 'user'")
    suspend fun markTargetDelivered(id: String, mode: String, session: String)

    /**
     * Any stored failure reason is cleared whenever the status is set, and a null status is
     * allowed.
     */
    @Query("UPDATE chat_messages SET sendStatus = :status, sendFailureReason = NULL WHERE messageId = :messageId")
    suspend fun updateSendStatus(messageId: String, status: String?)

    /** Fails a user row that has not been sent yet; returns the rows changed. */
    @Query("UPDATE chat_messages SET sendStatus = 'failed', sendFailureReason = :reason WHERE messageId = :messageId AND role = 'user' AND (sendStatus IS NULL OR sendStatus = 'sending')")
    suspend fun failUnsent(messageId: String, reason: String): Int

    /**
     * Unlike failUnsent, this has no role or status guard and overwrites any status.
     */
    @Query("UPDATE chat_messages SET sendStatus = 'failed', sendFailureReason = :reason WHERE messageId = :messageId")
    suspend fun markSendFailed(messageId: String, reason: String?)

    /**
     * COALESCE keeps the stored sendAttemptAt when attemptAt is null, so a status change does not
     * erase the last attempt time.
     */
    @Query("UPDATE chat_messages SET sendStatus = 'sending', sendFailureReason = NULL, sendAttemptAt = COALESCE(:attemptAt, sendAttemptAt) WHERE messageId = :messageId")
    suspend fun markSending(messageId: String, attemptAt: Long?)

    @Query("UPDATE chat_messages SET sendAttemptAt = :attemptAt WHERE messageId = :messageId")
    suspend fun setSendAttemptAt(messageId: String, attemptAt: Long)

    /**
     * Returns 0 unless the row is a user row still in "sending".
     */
    @Query("UPDATE chat_messages SET neverLeftPhone = 0 WHERE messageId = :messageId AND role = 'user' AND sendStatus = 'sending'")
    suspend fun markLeftPhone(messageId: String): Int

    /**
     * Deletes only a user row still "sending" whose neverLeftPhone flag is 1; once markLeftPhone
     * has cleared the flag, this returns 0 and keeps the row.
     */
    @Query("DELETE FROM chat_messages WHERE messageId = :messageId AND role = 'user' AND sendStatus = 'sending' AND neverLeftPhone = 1")
    suspend fun deleteNeverLeft(messageId: String): Int

    /**
     * A null json clears the attachments column.
     */
    @Query("UPDATE chat_messages SET attachmentsJson = :json WHERE messageId = :messageId")
    suspend fun updateAttachments(messageId: String, json: String?)

    /**
     * Only rows with a null sendStatus move to "sending"; rows already failed or sending keep
     * their state.
     */
    @Query("UPDATE chat_messages SET sendStatus = 'sending' WHERE messageId IN (:ids) AND role = 'user' AND sendStatus IS NULL")
    suspend fun markWaitingIfUndelivered(ids: List<String>)

    /**
     * Replaces content and status together; sendFailureReason is left as it was.
     */
    @Query("UPDATE chat_messages SET content = :content, sendStatus = :status WHERE messageId = :messageId")
    suspend fun updateContentAndStatus(messageId: String, content: String, status: String?)

    /**
     * Matches the id in every mode and session.
     */
    @Query("DELETE FROM chat_messages WHERE messageId = :messageId")
    suspend fun deleteById(messageId: String)

    /**
     * Removes every session of the mode.
     */
    @Query("DELETE FROM chat_messages WHERE connectionMode = :mode")
    suspend fun deleteAllForMode(mode: String)

    /**
     * Removes one session's rows only.
     */
    @Query("DELETE FROM chat_messages WHERE connectionMode = :mode AND sessionKey = :sessionKey")
    suspend fun deleteForSession(mode: String, sessionKey: String)

    /**
     * Empties the whole table.
     */
    @Query("DELETE FROM chat_messages")
    suspend fun deleteAll()
}
