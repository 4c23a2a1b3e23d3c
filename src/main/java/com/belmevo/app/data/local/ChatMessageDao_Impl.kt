/*
 * Stores and reads chat messages in the chat_messages SQLite table through Room, implementing
 * ChatMessageDao. Two entity adapters built in the initializer map the sixteen ChatMessage fields
 * onto statement parameters. Each query method prepares its SQL on a connection Room hands it,
 * binds arguments by position, steps rows into ChatMessage or ChatPaperKeyRow values, and closes
 * the statement in a finally block. Reads either return a one-shot suspend result or a Flow that
 * re-runs whenever chat_messages changes, so writes here push fresh lists to observers. Paging
 * uses the composite order (timestamp, messageId), so windows and key lookups split rows with
 * equal timestamps by messageId.
 */
package com.belmevo.app.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.belmevo.app.data.model.ChatMessage
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Takes the RoomDatabase as its only dependency. Every method below reaches the database through
 * performSuspending, performInTransactionSuspending or createFlow, so Room decides which
 * connection, thread and transaction a call runs on.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ChatMessageDao_Impl(
    __db: RoomDatabase,
) : ChatMessageDao {
    /**
     * Database handle used by every method. It supplies connections for one-shot reads and writes,
     * and the table invalidation that createFlow listens to in order to re-run queries after
     * writes to chat_messages.
     */
    private val __db: RoomDatabase

    /**
     * Insert adapter used by insert and insertAll. Its SQL is INSERT OR REPLACE, so a new row that
     * collides with a stored row on a uniqueness constraint, such as a messageId already present,
     * does not fail. The old row is deleted and the new one is written in its place.
     */
    private val __insertAdapterOfChatMessage: EntityInsertAdapter<ChatMessage>

    /**
     * Update adapter used only by update. It rewrites an existing row located by messageId and
     * never creates one, so it is the counterpart of the replacing insert for callers that must
     * not add rows.
     */
    private val __updateAdapterOfChatMessage: EntityDeleteOrUpdateAdapter<ChatMessage>
    /**
     * Assigns the constructor argument to the same-named property before building the two
     * adapters. Each adapter pairs one fixed SQL text with a bind routine, so every insert or
     * update only binds new values into that SQL.
     */
    init {
        this.__db = __db
        this.__insertAdapterOfChatMessage = object : EntityInsertAdapter<ChatMessage>() {
            // The column list and the sixteen placeholders must stay in the same order as the bind
            // indexes below, from parameter 1 for messageId to parameter 16 for neverLeftPhone.
            // Adding a ChatMessage column means adding it here and binding it at the matching
            // index; otherwise values land in the wrong columns.
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `chat_messages` (`messageId`,`role`,`content`,`timestamp`,`sessionKey`,`connectionMode`,`sendStatus`,`attachmentsJson`,`toolCallsJson`,`isProactive`,`sendContextJson`,`turnStatus`,`turnNotice`,`sendFailureReason`,`sendAttemptAt`,`neverLeftPhone`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Non-null fields are bound directly. Each nullable field is checked first, so a
            // Kotlin null becomes SQL NULL through bindNull, while a present value goes to
            // bindText or bindLong.
            protected override fun bind(statement: SQLiteStatement, entity: ChatMessage) {
                statement.bindText(1, entity.messageId)
                statement.bindText(2, entity.role)
                statement.bindText(3, entity.content)
                statement.bindLong(4, entity.timestamp)
                statement.bindText(5, entity.sessionKey)
                statement.bindText(6, entity.connectionMode)
                // sendStatus may be null. The status queries further down treat a NULL sendStatus
                // differently from any text value: failUnsent and markWaitingIfUndelivered match
                // it with IS NULL, while getUserRowsWithStatus, which uses '=', never returns such
                // a row.
                val _tmpSendStatus: String? = entity.sendStatus
                if (_tmpSendStatus == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpSendStatus)
                }
                val _tmpAttachmentsJson: String? = entity.attachmentsJson
                if (_tmpAttachmentsJson == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpAttachmentsJson)
                }
                val _tmpToolCallsJson: String? = entity.toolCallsJson
                if (_tmpToolCallsJson == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindText(9, _tmpToolCallsJson)
                }
                // SQLite has no boolean type, so isProactive is stored as 1 for true and 0 for
                // false. The readers below turn any non-zero value back into true.
                val _tmp: Int = if (entity.isProactive) 1 else 0
                statement.bindLong(10, _tmp.toLong())
                val _tmpSendContextJson: String? = entity.sendContextJson
                if (_tmpSendContextJson == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmpSendContextJson)
                }
                val _tmpTurnStatus: String? = entity.turnStatus
                if (_tmpTurnStatus == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmpTurnStatus)
                }
                val _tmpTurnNotice: String? = entity.turnNotice
                if (_tmpTurnNotice == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindText(13, _tmpTurnNotice)
                }
                val _tmpSendFailureReason: String? = entity.sendFailureReason
                if (_tmpSendFailureReason == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindText(14, _tmpSendFailureReason)
                }
                // sendAttemptAt is a nullable Long. Storing NULL instead of 0 keeps "never
                // attempted" distinct from a real time, and markSending's COALESCE depends on that
                // NULL.
                val _tmpSendAttemptAt: Long? = entity.sendAttemptAt
                if (_tmpSendAttemptAt == null) {
                    statement.bindNull(15)
                } else {
                    statement.bindLong(15, _tmpSendAttemptAt)
                }
                // neverLeftPhone uses the same 1/0 encoding. markLeftPhone writes the literal 0
                // and deleteNeverLeft tests for the literal 1, so this column must keep exactly
                // these two values for those methods to match.
                val _tmp_1: Int = if (entity.neverLeftPhone) 1 else 0
                statement.bindLong(16, _tmp_1.toLong())
            }
        }
        this.__updateAdapterOfChatMessage = object : EntityDeleteOrUpdateAdapter<ChatMessage>() {
            // Sets all sixteen columns, messageId included, on the row whose messageId equals
            // parameter 17. OR ABORT makes a constraint conflict abort only this statement and
            // undo its change. It neither replaces another row as the insert adapter would nor
            // goes on with later rows.
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `chat_messages` SET `messageId` = ?,`role` = ?,`content` = ?,`timestamp` = ?,`sessionKey` = ?,`connectionMode` = ?,`sendStatus` = ?,`attachmentsJson` = ?,`toolCallsJson` = ?,`isProactive` = ?,`sendContextJson` = ?,`turnStatus` = ?,`turnNotice` = ?,`sendFailureReason` = ?,`sendAttemptAt` = ?,`neverLeftPhone` = ? WHERE `messageId` = ?"

            // Binds parameters 1 to 16 in the same order as the insert adapter, then binds the
            // entity's messageId again as parameter 17 for the WHERE clause. Both values come from
            // the same field, so a row is always found and rewritten under its existing id; update
            // cannot move a row to a new id.
            protected override fun bind(statement: SQLiteStatement, entity: ChatMessage) {
                statement.bindText(1, entity.messageId)
                statement.bindText(2, entity.role)
                statement.bindText(3, entity.content)
                statement.bindLong(4, entity.timestamp)
                statement.bindText(5, entity.sessionKey)
                statement.bindText(6, entity.connectionMode)
                val _tmpSendStatus: String? = entity.sendStatus
                if (_tmpSendStatus == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpSendStatus)
                }
                val _tmpAttachmentsJson: String? = entity.attachmentsJson
                if (_tmpAttachmentsJson == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpAttachmentsJson)
                }
                val _tmpToolCallsJson: String? = entity.toolCallsJson
                if (_tmpToolCallsJson == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindText(9, _tmpToolCallsJson)
                }
                val _tmp: Int = if (entity.isProactive) 1 else 0
                statement.bindLong(10, _tmp.toLong())
                val _tmpSendContextJson: String? = entity.sendContextJson
                if (_tmpSendContextJson == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmpSendContextJson)
                }
                val _tmpTurnStatus: String? = entity.turnStatus
                if (_tmpTurnStatus == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmpTurnStatus)
                }
                val _tmpTurnNotice: String? = entity.turnNotice
                if (_tmpTurnNotice == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindText(13, _tmpTurnNotice)
                }
                val _tmpSendFailureReason: String? = entity.sendFailureReason
                if (_tmpSendFailureReason == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindText(14, _tmpSendFailureReason)
                }
                val _tmpSendAttemptAt: Long? = entity.sendAttemptAt
                if (_tmpSendAttemptAt == null) {
                    statement.bindNull(15)
                } else {
                    statement.bindLong(15, _tmpSendAttemptAt)
                }
                val _tmp_1: Int = if (entity.neverLeftPhone) 1 else 0
                statement.bindLong(16, _tmp_1.toLong())
                // Parameter 17 feeds only the WHERE clause. If the entity's messageId has no
                // stored row, the UPDATE matches nothing and finishes without error.
                statement.bindText(17, entity.messageId)
            }
        }
    }

    /**
     * Runs the insert adapter on a writable connection inside a transaction (isReadOnly false,
     * inTransaction true). Observing Flows re-run after it completes, and a colliding row is
     * replaced as described for the insert adapter.
     */
    public override suspend fun insert(message: ChatMessage): Unit = performSuspending(__db, false,
        true) { _connection ->
        __insertAdapterOfChatMessage.insert(_connection, message)
    }

    /**
     * Inserts the whole list inside one transaction. If any element throws, all of the list is
     * rolled back. Each element follows the REPLACE rule, so a later element that collides with an
     * earlier one from the same list overwrites it. An empty list writes nothing.
     */
    public override suspend fun insertAll(messages: List<ChatMessage>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfChatMessage.insert(_connection, messages)
    }

    /**
     * Rewrites the stored row whose messageId equals message.messageId. If no such row exists the
     * statement changes nothing and, unlike insert, creates nothing. The changed-row count is not
     * returned, so the caller cannot tell a hit from a miss.
     */
    public override suspend fun update(message: ChatMessage): Unit = performSuspending(__db, false,
        true) { _connection ->
        __updateAdapterOfChatMessage.handle(_connection, message)
    }

    /**
     * Runs the interface's default insertHistoryIfCurrent body inside one transaction. The
     * isCurrent check it makes and any rows it writes then commit together, or all roll back if
     * the body throws. Other writes through this database cannot land between the check and the
     * writes.
     */
    public override suspend fun insertHistoryIfCurrent(messages: List<ChatMessage>,
        isCurrent: () -> Boolean): Boolean = performInTransactionSuspending(__db) {
        // super@ChatMessageDao_Impl names the default implementation declared in ChatMessageDao.
        // Calling it inside the transaction block means its calls back into this DAO, such as
        // insertAll, join the surrounding transaction.
        super@ChatMessageDao_Impl.insertHistoryIfCurrent(messages, isCurrent)
    }

    /**
     * Wraps the interface's default acknowledgeIfCurrent in one transaction, in the same way as
     * insertHistoryIfCurrent. All six arguments, the isCurrent callback included, pass through
     * unchanged, and its Boolean result is returned once the transaction has committed.
     */
    public override suspend fun acknowledgeIfCurrent(localId: String, serverId: String, mode: String,
        session: String, targetDelivered: Boolean, isCurrent: () -> Boolean): Boolean =
        performInTransactionSuspending(__db) {
        super@ChatMessageDao_Impl.acknowledgeIfCurrent(localId, serverId, mode, session,
            targetDelivered, isCurrent)
    }

    /**
     * Observes one conversation, identified by both connectionMode and sessionKey, in
     * chronological order. messageId breaks ties between equal timestamps, so the list has the
     * same (timestamp, messageId) order that the window and key methods below compare against.
     */
    public override fun getMessages(mode: String, sessionKey: String):
            Flow<List<ChatMessage>> {
        // Ascending on both keys. For rows at timestamp 100 with ids "b" and "a", "a" comes first.
        val _sql: String = "SELECT * FROM chat_messages WHERE connectionMode = ? AND sessionKey = ? ORDER BY timestamp ASC, messageId ASC"
        // createFlow marks the query as depending on chat_messages. The block runs when collected
        // and again after any write to that table, including writes to other sessions or modes.
        // Each run emits a whole new list, not a change set. The false argument means the read is
        // not wrapped in a transaction.
        return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The statement is closed in finally, so a failed bind, a missing column or an error
            // while building a row still releases it before the exception reaches the Flow.
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionKey)
                // Column positions are looked up by name once per run, before stepping. SELECT *
                // returns columns in table order, and getColumnIndexOrThrow fails the query if a
                // column that ChatMessage needs is not in the table.
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
                val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt,
                    "connectionMode")
                val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt,
                    "attachmentsJson")
                val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt,
                    "toolCallsJson")
                val _columnIndexOfIsProactive: Int = getColumnIndexOrThrow(_stmt, "isProactive")
                val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt,
                    "sendContextJson")
                val _columnIndexOfTurnStatus: Int = getColumnIndexOrThrow(_stmt, "turnStatus")
                val _columnIndexOfTurnNotice: Int = getColumnIndexOrThrow(_stmt, "turnNotice")
                val _columnIndexOfSendFailureReason: Int = getColumnIndexOrThrow(_stmt,
                    "sendFailureReason")
                val _columnIndexOfSendAttemptAt: Int = getColumnIndexOrThrow(_stmt, "sendAttemptAt")
                val _columnIndexOfNeverLeftPhone: Int = getColumnIndexOrThrow(_stmt,
                    "neverLeftPhone")
                // The list starts empty and stays empty when the session has no rows, so observers
                // get an empty list rather than null.
                val _result: MutableList<ChatMessage> = mutableListOf()
                // step advances to the next row and returns false after the last one, so each loop
                // pass builds exactly one ChatMessage.
                while (_stmt.step()) {
                    val _item: ChatMessage
                    val _tmpMessageId: String
                    // messageId, role, content, sessionKey and connectionMode are read without a
                    // null check, matching the non-null binds in the two adapters.
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpRole: String
                    _tmpRole = _stmt.getText(_columnIndexOfRole)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSessionKey: String
                    _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
                    val _tmpConnectionMode: String
                    _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
                    // Each nullable column is tested with isNull before reading, so SQL NULL
                    // becomes Kotlin null. For sendAttemptAt this keeps a missing attempt time
                    // distinct from 0.
                    val _tmpSendStatus: String?
                    if (_stmt.isNull(_columnIndexOfSendStatus)) {
                        _tmpSendStatus = null
                    } else {
                        _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
                    }
                    val _tmpAttachmentsJson: String?
                    if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
                        _tmpAttachmentsJson = null
                    } else {
                        _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    }
                    val _tmpToolCallsJson: String?
                    if (_stmt.isNull(_columnIndexOfToolCallsJson)) {
                        _tmpToolCallsJson = null
                    } else {
                        _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
                    }
                    val _tmpIsProactive: Boolean
                    val _tmp: Int
                    // The stored 0/1 is read as a long and compared with zero, so 1 decodes to
                    // true, 0 to false, and any other non-zero number also to true.
                    _tmp = _stmt.getLong(_columnIndexOfIsProactive).toInt()
                    _tmpIsProactive = _tmp != 0
                    val _tmpSendContextJson: String?
                    if (_stmt.isNull(_columnIndexOfSendContextJson)) {
                        _tmpSendContextJson = null
                    } else {
                        _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
                    }
                    val _tmpTurnStatus: String?
                    if (_stmt.isNull(_columnIndexOfTurnStatus)) {
                        _tmpTurnStatus = null
                    } else {
                        _tmpTurnStatus = _stmt.getText(_columnIndexOfTurnStatus)
                    }
                    val _tmpTurnNotice: String?
                    if (_stmt.isNull(_columnIndexOfTurnNotice)) {
                        _tmpTurnNotice = null
                    } else {
                        _tmpTurnNotice = _stmt.getText(_columnIndexOfTurnNotice)
                    }
                    val _tmpSendFailureReason: String?
                    if (_stmt.isNull(_columnIndexOfSendFailureReason)) {
                        _tmpSendFailureReason = null
                    } else {
                        _tmpSendFailureReason = _stmt.getText(_columnIndexOfSendFailureReason)
                    }
                    val _tmpSendAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfSendAttemptAt)) {
                        _tmpSendAttemptAt = null
                    } else {
                        _tmpSendAttemptAt = _stmt.getLong(_columnIndexOfSendAttemptAt)
                    }
                    val _tmpNeverLeftPhone: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfNeverLeftPhone).toInt()
                    _tmpNeverLeftPhone = _tmp_1 != 0
                    // Arguments are passed by position in the ChatMessage constructor's order,
                    // which is the same sixteen-field order the adapters bind. Reordering the
                    // constructor's parameters means changing every one of these calls.
                    _item =
                        ChatMessage(_tmpMessageId,_tmpRole,_tmpContent,_tmpTimestamp,_tmpSessionKey,_tmpConnectionMode,_tmpSendStatus,_tmpAttachmentsJson,_tmpToolCallsJson,_tmpIsProactive,_tmpSendContextJson,_tmpTurnStatus,_tmpTurnNotice,_tmpSendFailureReason,_tmpSendAttemptAt,_tmpNeverLeftPhone)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing here runs for each re-execution of the Flow block, so no statement stays
                // open between emissions.
                _stmt.close()
            }
        }
    }

    /**
     * Observes the latest limit messages of one session, oldest first. The inner query walks from
     * newest to oldest and stops at limit; the outer query sorts that slice ascending again.
     * Example: timestamps 1, 2, 3, 4, 5 with limit 3 give 5, 4, 3 inside and 3, 4, 5 as the
     * result.
     */
    public override fun newestWindow(
        mode: String,
        sessionKey: String,
        limit: Int,
    ): Flow<List<ChatMessage>> {
        // The subquery is needed because LIMIT has to apply to the newest rows while the list must
        // come out in ascending order. A single ascending query with LIMIT would return the oldest
        // rows instead.
        val _sql: String = "SELECT * FROM (SELECT * FROM chat_messages WHERE connectionMode = ? AND sessionKey = ? ORDER BY timestamp DESC, messageId DESC LIMIT ?) ORDER BY timestamp ASC, messageId ASC"
        return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionKey)
                _argIndex = 3
                // limit is bound as a number. SQLite treats a negative LIMIT as no limit, and 0
                // gives an empty list.
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
                val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt,
                    "connectionMode")
                val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt,
                    "attachmentsJson")
                val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt,
                    "toolCallsJson")
                val _columnIndexOfIsProactive: Int = getColumnIndexOrThrow(_stmt, "isProactive")
                val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt,
                    "sendContextJson")
                val _columnIndexOfTurnStatus: Int = getColumnIndexOrThrow(_stmt, "turnStatus")
                val _columnIndexOfTurnNotice: Int = getColumnIndexOrThrow(_stmt, "turnNotice")
                val _columnIndexOfSendFailureReason: Int = getColumnIndexOrThrow(_stmt,
                    "sendFailureReason")
                val _columnIndexOfSendAttemptAt: Int = getColumnIndexOrThrow(_stmt, "sendAttemptAt")
                val _columnIndexOfNeverLeftPhone: Int = getColumnIndexOrThrow(_stmt,
                    "neverLeftPhone")
                // The outer ORDER BY already returns rows ascending, so the list is built in read
                // order with no sorting in Kotlin.
                val _result: MutableList<ChatMessage> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatMessage
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpRole: String
                    _tmpRole = _stmt.getText(_columnIndexOfRole)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSessionKey: String
                    _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
                    val _tmpConnectionMode: String
                    _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
                    val _tmpSendStatus: String?
                    if (_stmt.isNull(_columnIndexOfSendStatus)) {
                        _tmpSendStatus = null
                    } else {
                        _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
                    }
                    val _tmpAttachmentsJson: String?
                    if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
                        _tmpAttachmentsJson = null
                    } else {
                        _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    }
                    val _tmpToolCallsJson: String?
                    if (_stmt.isNull(_columnIndexOfToolCallsJson)) {
                        _tmpToolCallsJson = null
                    } else {
                        _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
                    }
                    val _tmpIsProactive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsProactive).toInt()
                    _tmpIsProactive = _tmp != 0
                    val _tmpSendContextJson: String?
                    if (_stmt.isNull(_columnIndexOfSendContextJson)) {
                        _tmpSendContextJson = null
                    } else {
                        _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
                    }
                    val _tmpTurnStatus: String?
                    if (_stmt.isNull(_columnIndexOfTurnStatus)) {
                        _tmpTurnStatus = null
                    } else {
                        _tmpTurnStatus = _stmt.getText(_columnIndexOfTurnStatus)
                    }
                    val _tmpTurnNotice: String?
                    if (_stmt.isNull(_columnIndexOfTurnNotice)) {
                        _tmpTurnNotice = null
                    } else {
                        _tmpTurnNotice = _stmt.getText(_columnIndexOfTurnNotice)
                    }
                    val _tmpSendFailureReason: String?
                    if (_stmt.isNull(_columnIndexOfSendFailureReason)) {
                        _tmpSendFailureReason = null
                    } else {
                        _tmpSendFailureReason = _stmt.getText(_columnIndexOfSendFailureReason)
                    }
                    val _tmpSendAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfSendAttemptAt)) {
                        _tmpSendAttemptAt = null
                    } else {
                        _tmpSendAttemptAt = _stmt.getLong(_columnIndexOfSendAttemptAt)
                    }
                    val _tmpNeverLeftPhone: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfNeverLeftPhone).toInt()
                    _tmpNeverLeftPhone = _tmp_1 != 0
                    _item =
                        ChatMessage(_tmpMessageId,_tmpRole,_tmpContent,_tmpTimestamp,_tmpSessionKey,_tmpConnectionMode,_tmpSendStatus,_tmpAttachmentsJson,_tmpToolCallsJson,_tmpIsProactive,_tmpSendContextJson,_tmpTurnStatus,_tmpTurnNotice,_tmpSendFailureReason,_tmpSendAttemptAt,_tmpNeverLeftPhone)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Observes the rows at or after the anchor (fromTs, fromId) in (timestamp, messageId) order,
     * then keeps the newest limit of them, ascending. The window therefore always reaches the
     * newest row of the session. Once more than limit rows lie at or after the anchor, the anchor
     * and the rows just after it drop out of the result.
     */
    public override fun windowFrom(
        mode: String,
        sessionKey: String,
        fromTs: Long,
        fromId: String,
        limit: Int,
    ): Flow<List<ChatMessage>> {
        // The two timestamp conditions express the pair comparison (timestamp, messageId) >=
        // (fromTs, fromId). A row with a later timestamp always qualifies; a row with the same
        // timestamp qualifies only if its messageId is not smaller. Example with anchor (100,
        // "b"): (100, "a") is dropped, (100, "b") and (100, "c") stay, and (200, "a") stays
        // because 200 > 100.
        val _sql: String = "SELECT * FROM (SELECT * FROM chat_messages WHERE connectionMode = ? AND sessionKey = ? AND timestamp >= ? AND (timestamp > ? OR messageId >= ?) ORDER BY timestamp DESC, messageId DESC LIMIT ?) ORDER BY timestamp ASC, messageId ASC"
        return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionKey)
                _argIndex = 3
                _stmt.bindLong(_argIndex, fromTs)
                _argIndex = 4
                // fromTs is bound twice because the SQL uses it in two separate placeholders.
                // Parameters are numbered in the order their ? marks appear in the text, so 3, 4
                // and 5 must stay fromTs, fromTs, fromId.
                _stmt.bindLong(_argIndex, fromTs)
                _argIndex = 5
                _stmt.bindText(_argIndex, fromId)
                _argIndex = 6
                // limit is the sixth placeholder, after all anchor values. Inserting a new
                // condition into the SQL shifts this index along with every later one.
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
                val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt,
                    "connectionMode")
                val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt,
                    "attachmentsJson")
                val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt,
                    "toolCallsJson")
                val _columnIndexOfIsProactive: Int = getColumnIndexOrThrow(_stmt, "isProactive")
                val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt,
                    "sendContextJson")
                val _columnIndexOfTurnStatus: Int = getColumnIndexOrThrow(_stmt, "turnStatus")
                val _columnIndexOfTurnNotice: Int = getColumnIndexOrThrow(_stmt, "turnNotice")
                val _columnIndexOfSendFailureReason: Int = getColumnIndexOrThrow(_stmt,
                    "sendFailureReason")
                val _columnIndexOfSendAttemptAt: Int = getColumnIndexOrThrow(_stmt, "sendAttemptAt")
                val _columnIndexOfNeverLeftPhone: Int = getColumnIndexOrThrow(_stmt,
                    "neverLeftPhone")
                val _result: MutableList<ChatMessage> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatMessage
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpRole: String
                    _tmpRole = _stmt.getText(_columnIndexOfRole)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSessionKey: String
                    _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
                    val _tmpConnectionMode: String
                    _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
                    val _tmpSendStatus: String?
                    if (_stmt.isNull(_columnIndexOfSendStatus)) {
                        _tmpSendStatus = null
                    } else {
                        _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
                    }
                    val _tmpAttachmentsJson: String?
                    if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
                        _tmpAttachmentsJson = null
                    } else {
                        _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    }
                    val _tmpToolCallsJson: String?
                    if (_stmt.isNull(_columnIndexOfToolCallsJson)) {
                        _tmpToolCallsJson = null
                    } else {
                        _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
                    }
                    val _tmpIsProactive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsProactive).toInt()
                    _tmpIsProactive = _tmp != 0
                    val _tmpSendContextJson: String?
                    if (_stmt.isNull(_columnIndexOfSendContextJson)) {
                        _tmpSendContextJson = null
                    } else {
                        _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
                    }
                    val _tmpTurnStatus: String?
                    if (_stmt.isNull(_columnIndexOfTurnStatus)) {
                        _tmpTurnStatus = null
                    } else {
                        _tmpTurnStatus = _stmt.getText(_columnIndexOfTurnStatus)
                    }
                    val _tmpTurnNotice: String?
                    if (_stmt.isNull(_columnIndexOfTurnNotice)) {
                        _tmpTurnNotice = null
                    } else {
                        _tmpTurnNotice = _stmt.getText(_columnIndexOfTurnNotice)
                    }
                    val _tmpSendFailureReason: String?
                    if (_stmt.isNull(_columnIndexOfSendFailureReason)) {
                        _tmpSendFailureReason = null
                    } else {
                        _tmpSendFailureReason = _stmt.getText(_columnIndexOfSendFailureReason)
                    }
                    val _tmpSendAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfSendAttemptAt)) {
                        _tmpSendAttemptAt = null
                    } else {
                        _tmpSendAttemptAt = _stmt.getLong(_columnIndexOfSendAttemptAt)
                    }
                    val _tmpNeverLeftPhone: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfNeverLeftPhone).toInt()
                    _tmpNeverLeftPhone = _tmp_1 != 0
                    _item =
                        ChatMessage(_tmpMessageId,_tmpRole,_tmpContent,_tmpTimestamp,_tmpSessionKey,_tmpConnectionMode,_tmpSendStatus,_tmpAttachmentsJson,_tmpToolCallsJson,_tmpIsProactive,_tmpSendContextJson,_tmpTurnStatus,_tmpTurnNotice,_tmpSendFailureReason,_tmpSendAttemptAt,_tmpNeverLeftPhone)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Observes the rows between (fromTs, fromId) and (toTs, toId), both ends included, in pair
     * order. When more than limit rows fall in the range, the newest limit are kept, so the range
     * is trimmed at the from end. If the from anchor sorts after the to anchor, no row meets both
     * bounds and the list is empty.
     */
    public override fun windowBetween(
        mode: String,
        sessionKey: String,
        fromTs: Long,
        fromId: String,
        toTs: Long,
        toId: String,
        limit: Int,
    ): Flow<List<ChatMessage>> {
        // The upper bound mirrors the lower one: (timestamp, messageId) <= (toTs, toId). Example
        // with to-anchor (300, "m"): (300, "z") is excluded, (300, "m") and (250, "z") are
        // included.
        val _sql: String = "SELECT * FROM (SELECT * FROM chat_messages WHERE connectionMode = ? AND sessionKey = ? AND timestamp >= ? AND (timestamp > ? OR messageId >= ?) AND timestamp <= ? AND (timestamp < ? OR messageId <= ?) ORDER BY timestamp DESC, messageId DESC LIMIT ?) ORDER BY timestamp ASC, messageId ASC"
        return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionKey)
                _argIndex = 3
                _stmt.bindLong(_argIndex, fromTs)
                _argIndex = 4
                _stmt.bindLong(_argIndex, fromTs)
                _argIndex = 5
                _stmt.bindText(_argIndex, fromId)
                _argIndex = 6
                _stmt.bindLong(_argIndex, toTs)
                _argIndex = 7
                // toTs is bound twice for the same reason as fromTs above. Parameters 6, 7 and 8
                // are the upper anchor, in the order its placeholders appear.
                _stmt.bindLong(_argIndex, toTs)
                _argIndex = 8
                // toId is compared to messageId with the same text ordering as fromId, so both
                // anchors must come from stored messageId values for the bounds to line up with
                // the ORDER BY.
                _stmt.bindText(_argIndex, toId)
                _argIndex = 9
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
                val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt,
                    "connectionMode")
                val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt,
                    "attachmentsJson")
                val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt,
                    "toolCallsJson")
                val _columnIndexOfIsProactive: Int = getColumnIndexOrThrow(_stmt, "isProactive")
                val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt,
                    "sendContextJson")
                val _columnIndexOfTurnStatus: Int = getColumnIndexOrThrow(_stmt, "turnStatus")
                val _columnIndexOfTurnNotice: Int = getColumnIndexOrThrow(_stmt, "turnNotice")
                val _columnIndexOfSendFailureReason: Int = getColumnIndexOrThrow(_stmt,
                    "sendFailureReason")
                val _columnIndexOfSendAttemptAt: Int = getColumnIndexOrThrow(_stmt, "sendAttemptAt")
                val _columnIndexOfNeverLeftPhone: Int = getColumnIndexOrThrow(_stmt,
                    "neverLeftPhone")
                val _result: MutableList<ChatMessage> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatMessage
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpRole: String
                    _tmpRole = _stmt.getText(_columnIndexOfRole)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSessionKey: String
                    _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
                    val _tmpConnectionMode: String
                    _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
                    val _tmpSendStatus: String?
                    if (_stmt.isNull(_columnIndexOfSendStatus)) {
                        _tmpSendStatus = null
                    } else {
                        _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
                    }
                    val _tmpAttachmentsJson: String?
                    if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
                        _tmpAttachmentsJson = null
                    } else {
                        _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    }
                    val _tmpToolCallsJson: String?
                    if (_stmt.isNull(_columnIndexOfToolCallsJson)) {
                        _tmpToolCallsJson = null
                    } else {
                        _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
                    }
                    val _tmpIsProactive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsProactive).toInt()
                    _tmpIsProactive = _tmp != 0
                    val _tmpSendContextJson: String?
                    if (_stmt.isNull(_columnIndexOfSendContextJson)) {
                        _tmpSendContextJson = null
                    } else {
                        _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
                    }
                    val _tmpTurnStatus: String?
                    if (_stmt.isNull(_columnIndexOfTurnStatus)) {
                        _tmpTurnStatus = null
                    } else {
                        _tmpTurnStatus = _stmt.getText(_columnIndexOfTurnStatus)
                    }
                    val _tmpTurnNotice: String?
                    if (_stmt.isNull(_columnIndexOfTurnNotice)) {
                        _tmpTurnNotice = null
                    } else {
                        _tmpTurnNotice = _stmt.getText(_columnIndexOfTurnNotice)
                    }
                    val _tmpSendFailureReason: String?
                    if (_stmt.isNull(_columnIndexOfSendFailureReason)) {
                        _tmpSendFailureReason = null
                    } else {
                        _tmpSendFailureReason = _stmt.getText(_columnIndexOfSendFailureReason)
                    }
                    val _tmpSendAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfSendAttemptAt)) {
                        _tmpSendAttemptAt = null
                    } else {
                        _tmpSendAttemptAt = _stmt.getLong(_columnIndexOfSendAttemptAt)
                    }
                    val _tmpNeverLeftPhone: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfNeverLeftPhone).toInt()
                    _tmpNeverLeftPhone = _tmp_1 != 0
                    _item =
                        ChatMessage(_tmpMessageId,_tmpRole,_tmpContent,_tmpTimestamp,_tmpSessionKey,_tmpConnectionMode,_tmpSendStatus,_tmpAttachmentsJson,_tmpToolCallsJson,_tmpIsProactive,_tmpSendContextJson,_tmpTurnStatus,_tmpTurnNotice,_tmpSendFailureReason,_tmpSendAttemptAt,_tmpNeverLeftPhone)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Fetches only the ordering keys of the newest limit rows of a session, newest first. It is a
     * one-shot suspend read, not a Flow, so the result does not update when the table changes.
     */
    public override suspend fun newestKeys(
        mode: String,
        sessionKey: String,
        limit: Int,
    ): List<ChatPaperKeyRow> {
        // Selecting only timestamp and messageId avoids building full ChatMessage objects when a
        // caller needs page boundaries and not message content.
        val _sql: String = "SELECT timestamp, messageId FROM chat_messages WHERE connectionMode = ? AND sessionKey = ? ORDER BY timestamp DESC, messageId DESC LIMIT ?"
        // Runs on a read-only connection without a transaction. A single SELECT already reads one
        // consistent state, and a read-only connection leaves the writable one for writers.
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionKey)
                _argIndex = 3
                _stmt.bindLong(_argIndex, limit.toLong())
                val _result: MutableList<ChatPaperKeyRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatPaperKeyRow
                    val _tmpTimestamp: Long
                    // Columns are read by position, 0 for timestamp and 1 for messageId, because
                    // the SELECT lists exactly these two in this order. Changing the column list
                    // means changing these indexes.
                    _tmpTimestamp = _stmt.getLong(0)
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(1)
                    _item = ChatPaperKeyRow(_tmpTimestamp,_tmpMessageId)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the keys strictly older than the anchor (ts, id), newest first, up to limit. Unlike
     * the windows, messageId < id leaves out the anchor itself. Example with anchor (100, "b"):
     * (100, "a") and (90, "z") qualify, (100, "b") and (100, "c") do not. Passing the last
     * returned key back as the anchor continues further back without repeating a row.
     */
    public override suspend fun keysBefore(
        mode: String,
        sessionKey: String,
        ts: Long,
        id: String,
        limit: Int,
    ): List<ChatPaperKeyRow> {
        // This is the strict pair comparison (timestamp, messageId) < (ts, id). hasRowsBefore and
        // userRowsBefore use the same predicate, so the three agree on what "before" means.
        val _sql: String = "SELECT timestamp, messageId FROM chat_messages WHERE connectionMode = ? AND sessionKey = ? AND timestamp <= ? AND (timestamp < ? OR messageId < ?) ORDER BY timestamp DESC, messageId DESC LIMIT ?"
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionKey)
                _argIndex = 3
                _stmt.bindLong(_argIndex, ts)
                _argIndex = 4
                _stmt.bindLong(_argIndex, ts)
                _argIndex = 5
                _stmt.bindText(_argIndex, id)
                _argIndex = 6
                _stmt.bindLong(_argIndex, limit.toLong())
                val _result: MutableList<ChatPaperKeyRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatPaperKeyRow
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(0)
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(1)
                    _item = ChatPaperKeyRow(_tmpTimestamp,_tmpMessageId)
                    _result.add(_item)
                }
                // The list comes back newest first, the order of the DESC sort, and is not
                // reversed here. Its first element is the key closest to the anchor.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the keys strictly newer than the anchor (ts, id), oldest first, up to limit, so the
     * key closest to the anchor comes first. Passing the last returned key back as the anchor
     * continues forward without repeating a row.
     */
    public override suspend fun keysAfter(
        mode: String,
        sessionKey: String,
        ts: Long,
        id: String,
        limit: Int,
    ): List<ChatPaperKeyRow> {
        // This is the strict pair comparison (timestamp, messageId) > (ts, id), sorted ascending
        // so that LIMIT keeps the rows nearest the anchor rather than the newest ones.
        val _sql: String = "SELECT timestamp, messageId FROM chat_messages WHERE connectionMode = ? AND sessionKey = ? AND timestamp >= ? AND (timestamp > ? OR messageId > ?) ORDER BY timestamp ASC, messageId ASC LIMIT ?"
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionKey)
                _argIndex = 3
                _stmt.bindLong(_argIndex, ts)
                _argIndex = 4
                _stmt.bindLong(_argIndex, ts)
                _argIndex = 5
                _stmt.bindText(_argIndex, id)
                _argIndex = 6
                _stmt.bindLong(_argIndex, limit.toLong())
                val _result: MutableList<ChatPaperKeyRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatPaperKeyRow
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(0)
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(1)
                    _item = ChatPaperKeyRow(_tmpTimestamp,_tmpMessageId)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Answers whether keysBefore with the same mode, session and anchor would return any key when
     * its limit is above zero. The predicate is identical, wrapped in EXISTS so SQLite can stop at
     * the first match.
     */
    public override suspend fun hasRowsBefore(
        mode: String,
        sessionKey: String,
        ts: Long,
        id: String,
    ): Boolean {
        // EXISTS always yields exactly one row holding 1 or 0, even for a session with no
        // messages.
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM chat_messages WHERE connectionMode = ? AND sessionKey = ? AND timestamp <= ? AND (timestamp < ? OR messageId < ?))"
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionKey)
                _argIndex = 3
                _stmt.bindLong(_argIndex, ts)
                _argIndex = 4
                _stmt.bindLong(_argIndex, ts)
                _argIndex = 5
                _stmt.bindText(_argIndex, id)
                val _result: Boolean
                // The else branch covers step returning no row and also yields false. The EXISTS
                // value itself decodes as non-zero means true.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp != 0
                } else {
                    _result = false
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the messageId that sorts first in the session by (timestamp, messageId), or null
     * when the session has no rows.
     */
    public override suspend fun oldestId(mode: String, sessionKey: String): String? {
        val _sql: String = "SELECT messageId FROM chat_messages WHERE connectionMode = ? AND sessionKey = ? ORDER BY timestamp ASC, messageId ASC LIMIT 1"
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionKey)
                val _result: String?
                if (_stmt.step()) {
                    // The isNull check also maps a NULL in the column to null, so callers see one
                    // null result for both an empty session and a missing value.
                    if (_stmt.isNull(0)) {
                        _result = null
                    } else {
                        _result = _stmt.getText(0)
                    }
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Loads the listed ids within one mode and session. Rows of other sessions are skipped even if
     * their id is listed, and ids with no row are simply missing from the result. The SQL has no
     * ORDER BY, so the result order is not tied to the order of ids. A duplicate id binds twice
     * but its row appears once.
     */
    public override suspend fun getMessagesByIds(
        mode: String,
        sessionKey: String,
        ids: List<String>,
    ): List<ChatMessage> {
        val _stringBuilder: StringBuilder = StringBuilder()
        // The SQL is built at call time because the number of placeholders depends on ids.size. A
        // different list size gives different SQL text, prepared anew for that call.
        _stringBuilder.append("SELECT * FROM chat_messages WHERE connectionMode = ? AND sessionKey = ? AND messageId IN (")
        val _inputSize: Int = ids.size
        // Writes one ? per id, separated by commas. For an empty list the text becomes IN (),
        // which SQLite accepts as matching nothing, so the call returns an empty list.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionKey)
                // The ids start at parameter 3 because mode and sessionKey take 1 and 2. The
                // number of ids is bounded by SQLite's limit on host parameters per statement.
                _argIndex = 3
                for (_item: String in ids) {
                    // Each id is bound in list order, and _argIndex moves past it, so the n-th id
                    // lands on placeholder n + 2.
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
                val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt,
                    "connectionMode")
                val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt,
                    "attachmentsJson")
                val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt,
                    "toolCallsJson")
                val _columnIndexOfIsProactive: Int = getColumnIndexOrThrow(_stmt, "isProactive")
                val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt,
                    "sendContextJson")
                val _columnIndexOfTurnStatus: Int = getColumnIndexOrThrow(_stmt, "turnStatus")
                val _columnIndexOfTurnNotice: Int = getColumnIndexOrThrow(_stmt, "turnNotice")
                val _columnIndexOfSendFailureReason: Int = getColumnIndexOrThrow(_stmt,
                    "sendFailureReason")
                val _columnIndexOfSendAttemptAt: Int = getColumnIndexOrThrow(_stmt, "sendAttemptAt")
                val _columnIndexOfNeverLeftPhone: Int = getColumnIndexOrThrow(_stmt,
                    "neverLeftPhone")
                val _result: MutableList<ChatMessage> = mutableListOf()
                while (_stmt.step()) {
                    val _item_1: ChatMessage
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpRole: String
                    _tmpRole = _stmt.getText(_columnIndexOfRole)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSessionKey: String
                    _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
                    val _tmpConnectionMode: String
                    _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
                    val _tmpSendStatus: String?
                    if (_stmt.isNull(_columnIndexOfSendStatus)) {
                        _tmpSendStatus = null
                    } else {
                        _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
                    }
                    val _tmpAttachmentsJson: String?
                    if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
                        _tmpAttachmentsJson = null
                    } else {
                        _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    }
                    val _tmpToolCallsJson: String?
                    if (_stmt.isNull(_columnIndexOfToolCallsJson)) {
                        _tmpToolCallsJson = null
                    } else {
                        _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
                    }
                    val _tmpIsProactive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsProactive).toInt()
                    _tmpIsProactive = _tmp != 0
                    val _tmpSendContextJson: String?
                    if (_stmt.isNull(_columnIndexOfSendContextJson)) {
                        _tmpSendContextJson = null
                    } else {
                        _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
                    }
                    val _tmpTurnStatus: String?
                    if (_stmt.isNull(_columnIndexOfTurnStatus)) {
                        _tmpTurnStatus = null
                    } else {
                        _tmpTurnStatus = _stmt.getText(_columnIndexOfTurnStatus)
                    }
                    val _tmpTurnNotice: String?
                    if (_stmt.isNull(_columnIndexOfTurnNotice)) {
                        _tmpTurnNotice = null
                    } else {
                        _tmpTurnNotice = _stmt.getText(_columnIndexOfTurnNotice)
                    }
                    val _tmpSendFailureReason: String?
                    if (_stmt.isNull(_columnIndexOfSendFailureReason)) {
                        _tmpSendFailureReason = null
                    } else {
                        _tmpSendFailureReason = _stmt.getText(_columnIndexOfSendFailureReason)
                    }
                    val _tmpSendAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfSendAttemptAt)) {
                        _tmpSendAttemptAt = null
                    } else {
                        _tmpSendAttemptAt = _stmt.getLong(_columnIndexOfSendAttemptAt)
                    }
                    val _tmpNeverLeftPhone: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfNeverLeftPhone).toInt()
                    _tmpNeverLeftPhone = _tmp_1 != 0
                    _item_1 =
                        ChatMessage(_tmpMessageId,_tmpRole,_tmpContent,_tmpTimestamp,_tmpSessionKey,_tmpConnectionMode,_tmpSendStatus,_tmpAttachmentsJson,_tmpToolCallsJson,_tmpIsProactive,_tmpSendContextJson,_tmpTurnStatus,_tmpTurnNotice,_tmpSendFailureReason,_tmpSendAttemptAt,_tmpNeverLeftPhone)
                    _result.add(_item_1)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns full user-role rows strictly before the anchor (ts, id), newest first, up to limit,
     * using the same predicate as keysBefore. It is a one-shot read, and rows of any other role
     * are skipped even when they lie before the anchor.
     */
    public override suspend fun userRowsBefore(
        mode: String,
        sessionKey: String,
        ts: Long,
        id: String,
        limit: Int,
    ): List<ChatMessage> {
        // role is compared with the literal 'user' using '=', so a row is matched only when its
        // role text is exactly that value.
        val _sql: String = "SELECT * FROM chat_messages WHERE connectionMode = ? AND sessionKey = ? AND role = 'user' AND timestamp <= ? AND (timestamp < ? OR messageId < ?) ORDER BY timestamp DESC, messageId DESC LIMIT ?"
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionKey)
                _argIndex = 3
                _stmt.bindLong(_argIndex, ts)
                _argIndex = 4
                _stmt.bindLong(_argIndex, ts)
                _argIndex = 5
                _stmt.bindText(_argIndex, id)
                _argIndex = 6
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
                val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt,
                    "connectionMode")
                val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt,
                    "attachmentsJson")
                val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt,
                    "toolCallsJson")
                val _columnIndexOfIsProactive: Int = getColumnIndexOrThrow(_stmt, "isProactive")
                val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt,
                    "sendContextJson")
                val _columnIndexOfTurnStatus: Int = getColumnIndexOrThrow(_stmt, "turnStatus")
                val _columnIndexOfTurnNotice: Int = getColumnIndexOrThrow(_stmt, "turnNotice")
                val _columnIndexOfSendFailureReason: Int = getColumnIndexOrThrow(_stmt,
                    "sendFailureReason")
                val _columnIndexOfSendAttemptAt: Int = getColumnIndexOrThrow(_stmt, "sendAttemptAt")
                val _columnIndexOfNeverLeftPhone: Int = getColumnIndexOrThrow(_stmt,
                    "neverLeftPhone")
                val _result: MutableList<ChatMessage> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatMessage
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpRole: String
                    _tmpRole = _stmt.getText(_columnIndexOfRole)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSessionKey: String
                    _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
                    val _tmpConnectionMode: String
                    _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
                    val _tmpSendStatus: String?
                    if (_stmt.isNull(_columnIndexOfSendStatus)) {
                        _tmpSendStatus = null
                    } else {
                        _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
                    }
                    val _tmpAttachmentsJson: String?
                    if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
                        _tmpAttachmentsJson = null
                    } else {
                        _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    }
                    val _tmpToolCallsJson: String?
                    if (_stmt.isNull(_columnIndexOfToolCallsJson)) {
                        _tmpToolCallsJson = null
                    } else {
                        _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
                    }
                    val _tmpIsProactive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsProactive).toInt()
                    _tmpIsProactive = _tmp != 0
                    val _tmpSendContextJson: String?
                    if (_stmt.isNull(_columnIndexOfSendContextJson)) {
                        _tmpSendContextJson = null
                    } else {
                        _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
                    }
                    val _tmpTurnStatus: String?
                    if (_stmt.isNull(_columnIndexOfTurnStatus)) {
                        _tmpTurnStatus = null
                    } else {
                        _tmpTurnStatus = _stmt.getText(_columnIndexOfTurnStatus)
                    }
                    val _tmpTurnNotice: String?
                    if (_stmt.isNull(_columnIndexOfTurnNotice)) {
                        _tmpTurnNotice = null
                    } else {
                        _tmpTurnNotice = _stmt.getText(_columnIndexOfTurnNotice)
                    }
                    val _tmpSendFailureReason: String?
                    if (_stmt.isNull(_columnIndexOfSendFailureReason)) {
                        _tmpSendFailureReason = null
                    } else {
                        _tmpSendFailureReason = _stmt.getText(_columnIndexOfSendFailureReason)
                    }
                    val _tmpSendAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfSendAttemptAt)) {
                        _tmpSendAttemptAt = null
                    } else {
                        _tmpSendAttemptAt = _stmt.getLong(_columnIndexOfSendAttemptAt)
                    }
                    val _tmpNeverLeftPhone: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfNeverLeftPhone).toInt()
                    _tmpNeverLeftPhone = _tmp_1 != 0
                    _item =
                        ChatMessage(_tmpMessageId,_tmpRole,_tmpContent,_tmpTimestamp,_tmpSessionKey,_tmpConnectionMode,_tmpSendStatus,_tmpAttachmentsJson,_tmpToolCallsJson,_tmpIsProactive,_tmpSendContextJson,_tmpTurnStatus,_tmpTurnNotice,_tmpSendFailureReason,_tmpSendAttemptAt,_tmpNeverLeftPhone)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Observes the earliest limit user messages of one session, oldest first. Example: with user
     * rows at timestamps 10, 20 and 30 and limit 2, the list is 10 and 20. A newer user message
     * leaves it unchanged, while deleting the one at 10 brings 30 in on the next run.
     */
    public override fun firstUserRows(
        mode: String,
        sessionKey: String,
        limit: Int,
    ): Flow<List<ChatMessage>> {
        // Ascending order with LIMIT keeps the oldest rows directly, so no subquery is needed,
        // unlike newestWindow.
        val _sql: String = "SELECT * FROM chat_messages WHERE connectionMode = ? AND sessionKey = ? AND role = 'user' ORDER BY timestamp ASC, messageId ASC LIMIT ?"
        return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionKey)
                _argIndex = 3
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
                val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt,
                    "connectionMode")
                val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt,
                    "attachmentsJson")
                val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt,
                    "toolCallsJson")
                val _columnIndexOfIsProactive: Int = getColumnIndexOrThrow(_stmt, "isProactive")
                val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt,
                    "sendContextJson")
                val _columnIndexOfTurnStatus: Int = getColumnIndexOrThrow(_stmt, "turnStatus")
                val _columnIndexOfTurnNotice: Int = getColumnIndexOrThrow(_stmt, "turnNotice")
                val _columnIndexOfSendFailureReason: Int = getColumnIndexOrThrow(_stmt,
                    "sendFailureReason")
                val _columnIndexOfSendAttemptAt: Int = getColumnIndexOrThrow(_stmt, "sendAttemptAt")
                val _columnIndexOfNeverLeftPhone: Int = getColumnIndexOrThrow(_stmt,
                    "neverLeftPhone")
                val _result: MutableList<ChatMessage> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatMessage
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpRole: String
                    _tmpRole = _stmt.getText(_columnIndexOfRole)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSessionKey: String
                    _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
                    val _tmpConnectionMode: String
                    _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
                    val _tmpSendStatus: String?
                    if (_stmt.isNull(_columnIndexOfSendStatus)) {
                        _tmpSendStatus = null
                    } else {
                        _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
                    }
                    val _tmpAttachmentsJson: String?
                    if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
                        _tmpAttachmentsJson = null
                    } else {
                        _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    }
                    val _tmpToolCallsJson: String?
                    if (_stmt.isNull(_columnIndexOfToolCallsJson)) {
                        _tmpToolCallsJson = null
                    } else {
                        _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
                    }
                    val _tmpIsProactive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsProactive).toInt()
                    _tmpIsProactive = _tmp != 0
                    val _tmpSendContextJson: String?
                    if (_stmt.isNull(_columnIndexOfSendContextJson)) {
                        _tmpSendContextJson = null
                    } else {
                        _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
                    }
                    val _tmpTurnStatus: String?
                    if (_stmt.isNull(_columnIndexOfTurnStatus)) {
                        _tmpTurnStatus = null
                    } else {
                        _tmpTurnStatus = _stmt.getText(_columnIndexOfTurnStatus)
                    }
                    val _tmpTurnNotice: String?
                    if (_stmt.isNull(_columnIndexOfTurnNotice)) {
                        _tmpTurnNotice = null
                    } else {
                        _tmpTurnNotice = _stmt.getText(_columnIndexOfTurnNotice)
                    }
                    val _tmpSendFailureReason: String?
                    if (_stmt.isNull(_columnIndexOfSendFailureReason)) {
                        _tmpSendFailureReason = null
                    } else {
                        _tmpSendFailureReason = _stmt.getText(_columnIndexOfSendFailureReason)
                    }
                    val _tmpSendAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfSendAttemptAt)) {
                        _tmpSendAttemptAt = null
                    } else {
                        _tmpSendAttemptAt = _stmt.getLong(_columnIndexOfSendAttemptAt)
                    }
                    val _tmpNeverLeftPhone: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfNeverLeftPhone).toInt()
                    _tmpNeverLeftPhone = _tmp_1 != 0
                    _item =
                        ChatMessage(_tmpMessageId,_tmpRole,_tmpContent,_tmpTimestamp,_tmpSessionKey,_tmpConnectionMode,_tmpSendStatus,_tmpAttachmentsJson,_tmpToolCallsJson,_tmpIsProactive,_tmpSendContextJson,_tmpTurnStatus,_tmpTurnNotice,_tmpSendFailureReason,_tmpSendAttemptAt,_tmpNeverLeftPhone)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Observes every message of one connectionMode across all its sessions, merged into a single
     * list ordered by (timestamp, messageId). Messages from different sessions therefore
     * interleave by time.
     */
    public override fun getAllMessagesForMode(mode: String): Flow<List<ChatMessage>> {
        val _sql: String = "SELECT * FROM chat_messages WHERE connectionMode = ? ORDER BY timestamp ASC, messageId ASC"
        return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
                val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt,
                    "connectionMode")
                val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt,
                    "attachmentsJson")
                val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt,
                    "toolCallsJson")
                val _columnIndexOfIsProactive: Int = getColumnIndexOrThrow(_stmt, "isProactive")
                val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt,
                    "sendContextJson")
                val _columnIndexOfTurnStatus: Int = getColumnIndexOrThrow(_stmt, "turnStatus")
                val _columnIndexOfTurnNotice: Int = getColumnIndexOrThrow(_stmt, "turnNotice")
                val _columnIndexOfSendFailureReason: Int = getColumnIndexOrThrow(_stmt,
                    "sendFailureReason")
                val _columnIndexOfSendAttemptAt: Int = getColumnIndexOrThrow(_stmt, "sendAttemptAt")
                val _columnIndexOfNeverLeftPhone: Int = getColumnIndexOrThrow(_stmt,
                    "neverLeftPhone")
                val _result: MutableList<ChatMessage> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatMessage
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpRole: String
                    _tmpRole = _stmt.getText(_columnIndexOfRole)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSessionKey: String
                    _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
                    val _tmpConnectionMode: String
                    _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
                    val _tmpSendStatus: String?
                    if (_stmt.isNull(_columnIndexOfSendStatus)) {
                        _tmpSendStatus = null
                    } else {
                        _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
                    }
                    val _tmpAttachmentsJson: String?
                    if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
                        _tmpAttachmentsJson = null
                    } else {
                        _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    }
                    val _tmpToolCallsJson: String?
                    if (_stmt.isNull(_columnIndexOfToolCallsJson)) {
                        _tmpToolCallsJson = null
                    } else {
                        _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
                    }
                    val _tmpIsProactive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsProactive).toInt()
                    _tmpIsProactive = _tmp != 0
                    val _tmpSendContextJson: String?
                    if (_stmt.isNull(_columnIndexOfSendContextJson)) {
                        _tmpSendContextJson = null
                    } else {
                        _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
                    }
                    val _tmpTurnStatus: String?
                    if (_stmt.isNull(_columnIndexOfTurnStatus)) {
                        _tmpTurnStatus = null
                    } else {
                        _tmpTurnStatus = _stmt.getText(_columnIndexOfTurnStatus)
                    }
                    val _tmpTurnNotice: String?
                    if (_stmt.isNull(_columnIndexOfTurnNotice)) {
                        _tmpTurnNotice = null
                    } else {
                        _tmpTurnNotice = _stmt.getText(_columnIndexOfTurnNotice)
                    }
                    val _tmpSendFailureReason: String?
                    if (_stmt.isNull(_columnIndexOfSendFailureReason)) {
                        _tmpSendFailureReason = null
                    } else {
                        _tmpSendFailureReason = _stmt.getText(_columnIndexOfSendFailureReason)
                    }
                    val _tmpSendAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfSendAttemptAt)) {
                        _tmpSendAttemptAt = null
                    } else {
                        _tmpSendAttemptAt = _stmt.getLong(_columnIndexOfSendAttemptAt)
                    }
                    val _tmpNeverLeftPhone: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfNeverLeftPhone).toInt()
                    _tmpNeverLeftPhone = _tmp_1 != 0
                    _item =
                        ChatMessage(_tmpMessageId,_tmpRole,_tmpContent,_tmpTimestamp,_tmpSessionKey,_tmpConnectionMode,_tmpSendStatus,_tmpAttachmentsJson,_tmpToolCallsJson,_tmpIsProactive,_tmpSendContextJson,_tmpTurnStatus,_tmpTurnNotice,_tmpSendFailureReason,_tmpSendAttemptAt,_tmpNeverLeftPhone)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one message by id inside a given mode and session. LIMIT 1 stops after the first
     * match, and the result is null when no row matches all three values.
     */
    public override suspend fun getMessage(
        mode: String,
        session: String,
        id: String,
    ): ChatMessage? {
        val _sql: String = "SELECT * FROM chat_messages WHERE connectionMode = ? AND sessionKey = ? AND messageId = ? LIMIT 1"
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, session)
                _argIndex = 3
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
                val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt,
                    "connectionMode")
                val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt,
                    "attachmentsJson")
                val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt,
                    "toolCallsJson")
                val _columnIndexOfIsProactive: Int = getColumnIndexOrThrow(_stmt, "isProactive")
                val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt,
                    "sendContextJson")
                val _columnIndexOfTurnStatus: Int = getColumnIndexOrThrow(_stmt, "turnStatus")
                val _columnIndexOfTurnNotice: Int = getColumnIndexOrThrow(_stmt, "turnNotice")
                val _columnIndexOfSendFailureReason: Int = getColumnIndexOrThrow(_stmt,
                    "sendFailureReason")
                val _columnIndexOfSendAttemptAt: Int = getColumnIndexOrThrow(_stmt, "sendAttemptAt")
                val _columnIndexOfNeverLeftPhone: Int = getColumnIndexOrThrow(_stmt,
                    "neverLeftPhone")
                // The result is null unless step finds a row. The row is read at most once, so any
                // further rows are never looked at.
                val _result: ChatMessage?
                if (_stmt.step()) {
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpRole: String
                    _tmpRole = _stmt.getText(_columnIndexOfRole)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSessionKey: String
                    _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
                    val _tmpConnectionMode: String
                    _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
                    val _tmpSendStatus: String?
                    if (_stmt.isNull(_columnIndexOfSendStatus)) {
                        _tmpSendStatus = null
                    } else {
                        _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
                    }
                    val _tmpAttachmentsJson: String?
                    if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
                        _tmpAttachmentsJson = null
                    } else {
                        _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    }
                    val _tmpToolCallsJson: String?
                    if (_stmt.isNull(_columnIndexOfToolCallsJson)) {
                        _tmpToolCallsJson = null
                    } else {
                        _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
                    }
                    val _tmpIsProactive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsProactive).toInt()
                    _tmpIsProactive = _tmp != 0
                    val _tmpSendContextJson: String?
                    if (_stmt.isNull(_columnIndexOfSendContextJson)) {
                        _tmpSendContextJson = null
                    } else {
                        _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
                    }
                    val _tmpTurnStatus: String?
                    if (_stmt.isNull(_columnIndexOfTurnStatus)) {
                        _tmpTurnStatus = null
                    } else {
                        _tmpTurnStatus = _stmt.getText(_columnIndexOfTurnStatus)
                    }
                    val _tmpTurnNotice: String?
                    if (_stmt.isNull(_columnIndexOfTurnNotice)) {
                        _tmpTurnNotice = null
                    } else {
                        _tmpTurnNotice = _stmt.getText(_columnIndexOfTurnNotice)
                    }
                    val _tmpSendFailureReason: String?
                    if (_stmt.isNull(_columnIndexOfSendFailureReason)) {
                        _tmpSendFailureReason = null
                    } else {
                        _tmpSendFailureReason = _stmt.getText(_columnIndexOfSendFailureReason)
                    }
                    val _tmpSendAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfSendAttemptAt)) {
                        _tmpSendAttemptAt = null
                    } else {
                        _tmpSendAttemptAt = _stmt.getLong(_columnIndexOfSendAttemptAt)
                    }
                    val _tmpNeverLeftPhone: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfNeverLeftPhone).toInt()
                    _tmpNeverLeftPhone = _tmp_1 != 0
                    _result =
                        ChatMessage(_tmpMessageId,_tmpRole,_tmpContent,_tmpTimestamp,_tmpSessionKey,_tmpConnectionMode,_tmpSendStatus,_tmpAttachmentsJson,_tmpToolCallsJson,_tmpIsProactive,_tmpSendContextJson,_tmpTurnStatus,_tmpTurnNotice,_tmpSendFailureReason,_tmpSendAttemptAt,_tmpNeverLeftPhone)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one message by id inside a mode, whatever its session. Unlike getMessage, it finds
     * an id in any session of that mode, and it returns null only when no row of the mode has that
     * id.
     */
    public override suspend fun getMessageById(mode: String, id: String): ChatMessage? {
        val _sql: String = "SELECT * FROM chat_messages WHERE connectionMode = ? AND messageId = ? LIMIT 1"
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
                val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt,
                    "connectionMode")
                val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt,
                    "attachmentsJson")
                val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt,
                    "toolCallsJson")
                val _columnIndexOfIsProactive: Int = getColumnIndexOrThrow(_stmt, "isProactive")
                val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt,
                    "sendContextJson")
                val _columnIndexOfTurnStatus: Int = getColumnIndexOrThrow(_stmt, "turnStatus")
                val _columnIndexOfTurnNotice: Int = getColumnIndexOrThrow(_stmt, "turnNotice")
                val _columnIndexOfSendFailureReason: Int = getColumnIndexOrThrow(_stmt,
                    "sendFailureReason")
                val _columnIndexOfSendAttemptAt: Int = getColumnIndexOrThrow(_stmt, "sendAttemptAt")
                val _columnIndexOfNeverLeftPhone: Int = getColumnIndexOrThrow(_stmt,
                    "neverLeftPhone")
                val _result: ChatMessage?
                if (_stmt.step()) {
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpRole: String
                    _tmpRole = _stmt.getText(_columnIndexOfRole)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSessionKey: String
                    _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
                    val _tmpConnectionMode: String
                    _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
                    val _tmpSendStatus: String?
                    if (_stmt.isNull(_columnIndexOfSendStatus)) {
                        _tmpSendStatus = null
                    } else {
                        _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
                    }
                    val _tmpAttachmentsJson: String?
                    if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
                        _tmpAttachmentsJson = null
                    } else {
                        _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    }
                    val _tmpToolCallsJson: String?
                    if (_stmt.isNull(_columnIndexOfToolCallsJson)) {
                        _tmpToolCallsJson = null
                    } else {
                        _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
                    }
                    val _tmpIsProactive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsProactive).toInt()
                    _tmpIsProactive = _tmp != 0
                    val _tmpSendContextJson: String?
                    if (_stmt.isNull(_columnIndexOfSendContextJson)) {
                        _tmpSendContextJson = null
                    } else {
                        _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
                    }
                    val _tmpTurnStatus: String?
                    if (_stmt.isNull(_columnIndexOfTurnStatus)) {
                        _tmpTurnStatus = null
                    } else {
                        _tmpTurnStatus = _stmt.getText(_columnIndexOfTurnStatus)
                    }
                    val _tmpTurnNotice: String?
                    if (_stmt.isNull(_columnIndexOfTurnNotice)) {
                        _tmpTurnNotice = null
                    } else {
                        _tmpTurnNotice = _stmt.getText(_columnIndexOfTurnNotice)
                    }
                    val _tmpSendFailureReason: String?
                    if (_stmt.isNull(_columnIndexOfSendFailureReason)) {
                        _tmpSendFailureReason = null
                    } else {
                        _tmpSendFailureReason = _stmt.getText(_columnIndexOfSendFailureReason)
                    }
                    val _tmpSendAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfSendAttemptAt)) {
                        _tmpSendAttemptAt = null
                    } else {
                        _tmpSendAttemptAt = _stmt.getLong(_columnIndexOfSendAttemptAt)
                    }
                    val _tmpNeverLeftPhone: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfNeverLeftPhone).toInt()
                    _tmpNeverLeftPhone = _tmp_1 != 0
                    _result =
                        ChatMessage(_tmpMessageId,_tmpRole,_tmpContent,_tmpTimestamp,_tmpSessionKey,_tmpConnectionMode,_tmpSendStatus,_tmpAttachmentsJson,_tmpToolCallsJson,_tmpIsProactive,_tmpSendContextJson,_tmpTurnStatus,_tmpTurnNotice,_tmpSendFailureReason,_tmpSendAttemptAt,_tmpNeverLeftPhone)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the user rows of one mode, across all sessions, whose sendStatus equals status,
     * oldest first. Rows with a NULL sendStatus never match, because '=' with NULL is not true.
     */
    public override suspend fun getUserRowsWithStatus(mode: String, status: String):
            List<ChatMessage> {
        // Ordering by (timestamp, messageId) returns matching rows in the order they were written
        // in time, across sessions.
        val _sql: String = "SELECT * FROM chat_messages WHERE connectionMode = ? AND role = 'user' AND sendStatus = ? ORDER BY timestamp ASC, messageId ASC"
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, status)
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
                val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt,
                    "connectionMode")
                val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt,
                    "attachmentsJson")
                val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt,
                    "toolCallsJson")
                val _columnIndexOfIsProactive: Int = getColumnIndexOrThrow(_stmt, "isProactive")
                val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt,
                    "sendContextJson")
                val _columnIndexOfTurnStatus: Int = getColumnIndexOrThrow(_stmt, "turnStatus")
                val _columnIndexOfTurnNotice: Int = getColumnIndexOrThrow(_stmt, "turnNotice")
                val _columnIndexOfSendFailureReason: Int = getColumnIndexOrThrow(_stmt,
                    "sendFailureReason")
                val _columnIndexOfSendAttemptAt: Int = getColumnIndexOrThrow(_stmt, "sendAttemptAt")
                val _columnIndexOfNeverLeftPhone: Int = getColumnIndexOrThrow(_stmt,
                    "neverLeftPhone")
                val _result: MutableList<ChatMessage> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatMessage
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpRole: String
                    _tmpRole = _stmt.getText(_columnIndexOfRole)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSessionKey: String
                    _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
                    val _tmpConnectionMode: String
                    _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
                    val _tmpSendStatus: String?
                    if (_stmt.isNull(_columnIndexOfSendStatus)) {
                        _tmpSendStatus = null
                    } else {
                        _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
                    }
                    val _tmpAttachmentsJson: String?
                    if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
                        _tmpAttachmentsJson = null
                    } else {
                        _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    }
                    val _tmpToolCallsJson: String?
                    if (_stmt.isNull(_columnIndexOfToolCallsJson)) {
                        _tmpToolCallsJson = null
                    } else {
                        _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
                    }
                    val _tmpIsProactive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsProactive).toInt()
                    _tmpIsProactive = _tmp != 0
                    val _tmpSendContextJson: String?
                    if (_stmt.isNull(_columnIndexOfSendContextJson)) {
                        _tmpSendContextJson = null
                    } else {
                        _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
                    }
                    val _tmpTurnStatus: String?
                    if (_stmt.isNull(_columnIndexOfTurnStatus)) {
                        _tmpTurnStatus = null
                    } else {
                        _tmpTurnStatus = _stmt.getText(_columnIndexOfTurnStatus)
                    }
                    val _tmpTurnNotice: String?
                    if (_stmt.isNull(_columnIndexOfTurnNotice)) {
                        _tmpTurnNotice = null
                    } else {
                        _tmpTurnNotice = _stmt.getText(_columnIndexOfTurnNotice)
                    }
                    val _tmpSendFailureReason: String?
                    if (_stmt.isNull(_columnIndexOfSendFailureReason)) {
                        _tmpSendFailureReason = null
                    } else {
                        _tmpSendFailureReason = _stmt.getText(_columnIndexOfSendFailureReason)
                    }
                    val _tmpSendAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfSendAttemptAt)) {
                        _tmpSendAttemptAt = null
                    } else {
                        _tmpSendAttemptAt = _stmt.getLong(_columnIndexOfSendAttemptAt)
                    }
                    val _tmpNeverLeftPhone: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfNeverLeftPhone).toInt()
                    _tmpNeverLeftPhone = _tmp_1 != 0
                    _item =
                        ChatMessage(_tmpMessageId,_tmpRole,_tmpContent,_tmpTimestamp,_tmpSessionKey,_tmpConnectionMode,_tmpSendStatus,_tmpAttachmentsJson,_tmpToolCallsJson,_tmpIsProactive,_tmpSendContextJson,_tmpTurnStatus,_tmpTurnNotice,_tmpSendFailureReason,_tmpSendAttemptAt,_tmpNeverLeftPhone)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the raw attachmentsJson text of every row, in every mode, session and role, that
     * contains localPath anywhere in that text. It returns JSON strings, not message ids, so
     * callers must parse them to find the actual paths.
     */
    public override suspend fun attachmentsWithLocalFiles(): List<String> {
        // LIKE with % on both sides is a substring match. SQLite's LIKE ignores case for ASCII
        // letters by default, and a NULL attachmentsJson never matches, so only non-null text
        // reaches the loop.
        val _sql: String = "SELECT attachmentsJson FROM chat_messages WHERE attachmentsJson LIKE '%localPath%'"
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    // Read without a null check because the LIKE condition already excluded rows
                    // whose attachmentsJson is NULL.
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns every user-role row of one mode, across all its sessions, oldest first, as a
     * one-shot list that does not follow later changes.
     */
    public override suspend fun userRows(mode: String): List<ChatMessage> {
        val _sql: String = "SELECT * FROM chat_messages WHERE connectionMode = ? AND role = 'user' ORDER BY timestamp ASC, messageId ASC"
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
                val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt,
                    "connectionMode")
                val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt,
                    "attachmentsJson")
                val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt,
                    "toolCallsJson")
                val _columnIndexOfIsProactive: Int = getColumnIndexOrThrow(_stmt, "isProactive")
                val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt,
                    "sendContextJson")
                val _columnIndexOfTurnStatus: Int = getColumnIndexOrThrow(_stmt, "turnStatus")
                val _columnIndexOfTurnNotice: Int = getColumnIndexOrThrow(_stmt, "turnNotice")
                val _columnIndexOfSendFailureReason: Int = getColumnIndexOrThrow(_stmt,
                    "sendFailureReason")
                val _columnIndexOfSendAttemptAt: Int = getColumnIndexOrThrow(_stmt, "sendAttemptAt")
                val _columnIndexOfNeverLeftPhone: Int = getColumnIndexOrThrow(_stmt,
                    "neverLeftPhone")
                val _result: MutableList<ChatMessage> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatMessage
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpRole: String
                    _tmpRole = _stmt.getText(_columnIndexOfRole)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSessionKey: String
                    _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
                    val _tmpConnectionMode: String
                    _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
                    val _tmpSendStatus: String?
                    if (_stmt.isNull(_columnIndexOfSendStatus)) {
                        _tmpSendStatus = null
                    } else {
                        _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
                    }
                    val _tmpAttachmentsJson: String?
                    if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
                        _tmpAttachmentsJson = null
                    } else {
                        _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    }
                    val _tmpToolCallsJson: String?
                    if (_stmt.isNull(_columnIndexOfToolCallsJson)) {
                        _tmpToolCallsJson = null
                    } else {
                        _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
                    }
                    val _tmpIsProactive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsProactive).toInt()
                    _tmpIsProactive = _tmp != 0
                    val _tmpSendContextJson: String?
                    if (_stmt.isNull(_columnIndexOfSendContextJson)) {
                        _tmpSendContextJson = null
                    } else {
                        _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
                    }
                    val _tmpTurnStatus: String?
                    if (_stmt.isNull(_columnIndexOfTurnStatus)) {
                        _tmpTurnStatus = null
                    } else {
                        _tmpTurnStatus = _stmt.getText(_columnIndexOfTurnStatus)
                    }
                    val _tmpTurnNotice: String?
                    if (_stmt.isNull(_columnIndexOfTurnNotice)) {
                        _tmpTurnNotice = null
                    } else {
                        _tmpTurnNotice = _stmt.getText(_columnIndexOfTurnNotice)
                    }
                    val _tmpSendFailureReason: String?
                    if (_stmt.isNull(_columnIndexOfSendFailureReason)) {
                        _tmpSendFailureReason = null
                    } else {
                        _tmpSendFailureReason = _stmt.getText(_columnIndexOfSendFailureReason)
                    }
                    val _tmpSendAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfSendAttemptAt)) {
                        _tmpSendAttemptAt = null
                    } else {
                        _tmpSendAttemptAt = _stmt.getLong(_columnIndexOfSendAttemptAt)
                    }
                    val _tmpNeverLeftPhone: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfNeverLeftPhone).toInt()
                    _tmpNeverLeftPhone = _tmp_1 != 0
                    _item =
                        ChatMessage(_tmpMessageId,_tmpRole,_tmpContent,_tmpTimestamp,_tmpSessionKey,_tmpConnectionMode,_tmpSendStatus,_tmpAttachmentsJson,_tmpToolCallsJson,_tmpIsProactive,_tmpSendContextJson,_tmpTurnStatus,_tmpTurnNotice,_tmpSendFailureReason,_tmpSendAttemptAt,_tmpNeverLeftPhone)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts the rows of one mode across all its sessions. COUNT(*) always yields one row, so an
     * empty mode gives 0 from the query itself.
     */
    public override suspend fun countForMode(mode: String): Int {
        val _sql: String = "SELECT COUNT(*) FROM chat_messages WHERE connectionMode = ?"
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                val _result: Int
                // The else branch returns 0 if step finds no row. The count arrives as a long and
                // is narrowed to Int.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts rows with this messageId in every mode and session. It returns 0 when the id is not
     * stored.
     */
    public override suspend fun countById(messageId: String): Int {
        val _sql: String = "SELECT COUNT(*) FROM chat_messages WHERE messageId = ?"
        return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, messageId)
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Observes the newest limit rows across every mode and session, newest first. Unlike the other
     * ordered queries, it sorts by timestamp only, so rows sharing a timestamp have no relative
     * order fixed by the SQL.
     */
    public override fun getRecent(limit: Int): Flow<List<ChatMessage>> {
        // There is no connectionMode or sessionKey filter, so rows from all conversations are
        // mixed into one list.
        val _sql: String = "SELECT * FROM chat_messages ORDER BY timestamp DESC LIMIT ?"
        return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
                val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
                val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt,
                    "connectionMode")
                val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
                val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt,
                    "attachmentsJson")
                val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt,
                    "toolCallsJson")
                val _columnIndexOfIsProactive: Int = getColumnIndexOrThrow(_stmt, "isProactive")
                val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt,
                    "sendContextJson")
                val _columnIndexOfTurnStatus: Int = getColumnIndexOrThrow(_stmt, "turnStatus")
                val _columnIndexOfTurnNotice: Int = getColumnIndexOrThrow(_stmt, "turnNotice")
                val _columnIndexOfSendFailureReason: Int = getColumnIndexOrThrow(_stmt,
                    "sendFailureReason")
                val _columnIndexOfSendAttemptAt: Int = getColumnIndexOrThrow(_stmt, "sendAttemptAt")
                val _columnIndexOfNeverLeftPhone: Int = getColumnIndexOrThrow(_stmt,
                    "neverLeftPhone")
                val _result: MutableList<ChatMessage> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChatMessage
                    val _tmpMessageId: String
                    _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
                    val _tmpRole: String
                    _tmpRole = _stmt.getText(_columnIndexOfRole)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSessionKey: String
                    _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
                    val _tmpConnectionMode: String
                    _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
                    val _tmpSendStatus: String?
                    if (_stmt.isNull(_columnIndexOfSendStatus)) {
                        _tmpSendStatus = null
                    } else {
                        _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
                    }
                    val _tmpAttachmentsJson: String?
                    if (_stmt.isNull(_columnIndexOfAttachmentsJson)) {
                        _tmpAttachmentsJson = null
                    } else {
                        _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
                    }
                    val _tmpToolCallsJson: String?
                    if (_stmt.isNull(_columnIndexOfToolCallsJson)) {
                        _tmpToolCallsJson = null
                    } else {
                        _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
                    }
                    val _tmpIsProactive: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsProactive).toInt()
                    _tmpIsProactive = _tmp != 0
                    val _tmpSendContextJson: String?
                    if (_stmt.isNull(_columnIndexOfSendContextJson)) {
                        _tmpSendContextJson = null
                    } else {
                        _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
                    }
                    val _tmpTurnStatus: String?
                    if (_stmt.isNull(_columnIndexOfTurnStatus)) {
                        _tmpTurnStatus = null
                    } else {
                        _tmpTurnStatus = _stmt.getText(_columnIndexOfTurnStatus)
                    }
                    val _tmpTurnNotice: String?
                    if (_stmt.isNull(_columnIndexOfTurnNotice)) {
                        _tmpTurnNotice = null
                    } else {
                        _tmpTurnNotice = _stmt.getText(_columnIndexOfTurnNotice)
                    }
                    val _tmpSendFailureReason: String?
                    if (_stmt.isNull(_columnIndexOfSendFailureReason)) {
                        _tmpSendFailureReason = null
                    } else {
                        _tmpSendFailureReason = _stmt.getText(_columnIndexOfSendFailureReason)
                    }
                    val _tmpSendAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfSendAttemptAt)) {
                        _tmpSendAttemptAt = null
                    } else {
                        _tmpSendAttemptAt = _stmt.getLong(_columnIndexOfSendAttemptAt)
                    }
                    val _tmpNeverLeftPhone: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfNeverLeftPhone).toInt()
                    _tmpNeverLeftPhone = _tmp_1 != 0
                    _item =
                        ChatMessage(_tmpMessageId,_tmpRole,_tmpContent,_tmpTimestamp,_tmpSessionKey,_tmpConnectionMode,_tmpSendStatus,_tmpAttachmentsJson,_tmpToolCallsJson,_tmpIsProactive,_tmpSendContextJson,_tmpTurnStatus,_tmpTurnNotice,_tmpSendFailureReason,_tmpSendAttemptAt,_tmpNeverLeftPhone)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Observes the total number of rows in the table. The query re-runs after any write to
     * chat_messages, including updates that leave the count unchanged.
     */
    public override fun countAll(): Flow<Int> {
        val _sql: String = "SELECT COUNT(*) FROM chat_messages"
        return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets turnStatus to 'target_delivered' on one user message identified by id, mode and
     * session. A missing row or a non-user row is left alone without error, and sendStatus is not
     * touched.
     */
    public override suspend fun markTargetDelivered(
        id: String,
        mode: String,
        session: String,
    ) {
        // All three keys and the role must match, so the same id stored under another mode or
        // session is not changed.
        val _sql: String = "UPDATE chat_messages SET turnStatus = 'target_delivered' WHERE messageId = ? AND connectionMode = ? AND sessionKey = ? AND role = 'user'"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                _argIndex = 2
                _stmt.bindText(_argIndex, mode)
                _argIndex = 3
                _stmt.bindText(_argIndex, session)
                // An UPDATE returns no rows, so one step runs it to completion. No changed-row
                // count is read, so the caller cannot tell whether a row matched.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets sendStatus on the row with this messageId, in any mode, session or role, and always
     * clears sendFailureReason. Passing 'failed' here leaves a failed row without a reason, while
     * markSendFailed sets both. A null status stores NULL.
     */
    public override suspend fun updateSendStatus(messageId: String, status: String?) {
        // Clearing sendFailureReason in the same statement keeps a reason from an earlier failure
        // from outliving a later status change.
        val _sql: String = "UPDATE chat_messages SET sendStatus = ?, sendFailureReason = NULL WHERE messageId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                if (status == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, status)
                }
                _argIndex = 2
                _stmt.bindText(_argIndex, messageId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Marks a user message as failed with a reason, but only while its sendStatus is NULL or
     * 'sending', and returns the number of rows changed. Example: a row in 'sending' becomes
     * 'failed' and the call returns 1; a second call returns 0 because the status is now 'failed',
     * so the first reason is kept.
     */
    public override suspend fun failUnsent(messageId: String, reason: String): Int {
        // The status guard makes the transition one-way: rows already in 'failed' or in any other
        // status are not overwritten, and assistant rows are never touched.
        val _sql: String = "UPDATE chat_messages SET sendStatus = 'failed', sendFailureReason = ? WHERE messageId = ? AND role = 'user' AND (sendStatus IS NULL OR sendStatus = 'sending')"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, reason)
                _argIndex = 2
                _stmt.bindText(_argIndex, messageId)
                _stmt.step()
                // getTotalChangedRows reads SQLite's changed-row count for the statement just
                // stepped on this connection. It must run after step and before any other
                // statement on the same connection, which the enclosing transaction block ensures.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Marks a message as failed whatever its current status and role, and overwrites
     * sendFailureReason; a null reason stores NULL. Unlike failUnsent, it has no guard and returns
     * no count.
     */
    public override suspend fun markSendFailed(messageId: String, reason: String?) {
        val _sql: String = "UPDATE chat_messages SET sendStatus = 'failed', sendFailureReason = ? WHERE messageId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                if (reason == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, reason)
                }
                _argIndex = 2
                _stmt.bindText(_argIndex, messageId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets sendStatus to 'sending' and clears sendFailureReason. COALESCE keeps the stored
     * sendAttemptAt when attemptAt is null. Example: stored 1000 with null passed stays 1000; with
     * 2000 passed it becomes 2000; with a NULL stored and null passed it stays NULL.
     */
    public override suspend fun markSending(messageId: String, attemptAt: Long?) {
        // The null check below binds SQL NULL, and COALESCE then falls back to the current column
        // value, so a caller can re-mark a message as sending without losing its first attempt
        // time.
        val _sql: String = "UPDATE chat_messages SET sendStatus = 'sending', sendFailureReason = NULL, sendAttemptAt = COALESCE(?, sendAttemptAt) WHERE messageId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                if (attemptAt == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindLong(_argIndex, attemptAt)
                }
                _argIndex = 2
                _stmt.bindText(_argIndex, messageId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Overwrites sendAttemptAt for the row with this messageId whatever its status or role. Unlike
     * markSending, it does not touch sendStatus or sendFailureReason.
     */
    public override suspend fun setSendAttemptAt(messageId: String, attemptAt: Long) {
        val _sql: String = "UPDATE chat_messages SET sendAttemptAt = ? WHERE messageId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, attemptAt)
                _argIndex = 2
                _stmt.bindText(_argIndex, messageId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets neverLeftPhone to 0 on a user message that is currently 'sending', and returns the
     * number of rows changed. It returns 0 when the row is missing, is not a user row, or is in
     * any other status.
     */
    public override suspend fun markLeftPhone(messageId: String): Int {
        // SQLite counts a matched row as changed even when its value is already 0, so calling this
        // twice on the same 'sending' row returns 1 both times.
        val _sql: String = "UPDATE chat_messages SET neverLeftPhone = 0 WHERE messageId = ? AND role = 'user' AND sendStatus = 'sending'"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, messageId)
                _stmt.step()
                // The count is read on the same connection right after step, before the statement
                // is closed, so it reflects this UPDATE only.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes a user message only while it is 'sending' and neverLeftPhone is still 1, and returns
     * the number of rows removed. After markLeftPhone has cleared the flag for that id, this
     * returns 0 and the row stays.
     */
    public override suspend fun deleteNeverLeft(messageId: String): Int {
        // All four conditions must hold at once. A row that has moved on to 'failed' or any other
        // status is kept even if its flag is still 1.
        val _sql: String = "DELETE FROM chat_messages WHERE messageId = ? AND role = 'user' AND sendStatus = 'sending' AND neverLeftPhone = 1"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, messageId)
                _stmt.step()
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Replaces attachmentsJson for the row with this messageId in any mode or session. A null json
     * stores NULL, which also takes the row out of attachmentsWithLocalFiles results.
     */
    public override suspend fun updateAttachments(messageId: String, json: String?) {
        val _sql: String = "UPDATE chat_messages SET attachmentsJson = ? WHERE messageId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                if (json == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, json)
                }
                _argIndex = 2
                _stmt.bindText(_argIndex, messageId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Moves the listed user messages from a NULL sendStatus to 'sending'. Rows already in
     * 'sending', 'failed' or any other status are left as they are, and so are assistant rows.
     * sendAttemptAt and sendFailureReason are untouched, unlike in markSending. No count is
     * returned.
     */
    public override suspend fun markWaitingIfUndelivered(ids: List<String>) {
        val _stringBuilder: StringBuilder = StringBuilder()
        // The SQL is built per call because the IN list has one placeholder per id. An empty list
        // gives IN (), which matches nothing, so no row changes.
        _stringBuilder.append("UPDATE chat_messages SET sendStatus = 'sending' WHERE messageId IN (")
        val _inputSize: Int = ids.size
        appendPlaceholders(_stringBuilder, _inputSize)
        // The role and status conditions are appended after the list as fixed text, so the ids are
        // the only parameters, numbered 1 to ids.size.
        _stringBuilder.append(") AND role = 'user' AND sendStatus IS NULL")
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Binding starts at parameter 1 because the IN list is the first placeholder in
                // this statement, unlike getMessagesByIds where mode and session come first.
                var _argIndex: Int = 1
                for (_item: String in ids) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets content and sendStatus together on the row with this messageId. Unlike
     * updateSendStatus, it leaves sendFailureReason as it is. A null status stores NULL, which
     * makes the row eligible again for markWaitingIfUndelivered and failUnsent.
     */
    public override suspend fun updateContentAndStatus(
        messageId: String,
        content: String,
        status: String?,
    ) {
        // content is non-null and bound directly, and sendStatus may be NULL. Parameter 3 is the
        // row key.
        val _sql: String = "UPDATE chat_messages SET content = ?, sendStatus = ? WHERE messageId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, content)
                _argIndex = 2
                if (status == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, status)
                }
                _argIndex = 3
                _stmt.bindText(_argIndex, messageId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes the row with this messageId in any mode, session or role, with no guard and no
     * count. Observing Flows re-run after the delete.
     */
    public override suspend fun deleteById(messageId: String) {
        val _sql: String = "DELETE FROM chat_messages WHERE messageId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, messageId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes every message of one mode, across all its sessions. Other modes are untouched.
     */
    public override suspend fun deleteAllForMode(mode: String) {
        val _sql: String = "DELETE FROM chat_messages WHERE connectionMode = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes one conversation, the rows matching both mode and sessionKey. Other sessions of the
     * same mode stay.
     */
    public override suspend fun deleteForSession(mode: String, sessionKey: String) {
        val _sql: String = "DELETE FROM chat_messages WHERE connectionMode = ? AND sessionKey = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, mode)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionKey)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties the whole table. Every Flow above then re-runs and emits an empty list, or 0 for
     * countAll.
     */
    public override suspend fun deleteAll() {
        val _sql: String = "DELETE FROM chat_messages"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * getRequiredConverters returns an empty list because no Room type converters are used:
     * booleans become 0/1 and nullable values become NULL directly in the adapters and readers
     * above.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
