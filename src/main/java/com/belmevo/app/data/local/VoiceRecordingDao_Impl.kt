/*
 * Stores and reads rows of the SQLite table voice_recordings through Room, converting each row to
 * a VoiceRecording and back. Writes go through a single insert adapter, which binds all sixteen
 * columns in order, or through prepared UPDATE and DELETE statements, all run with
 * performSuspending as read-write work inside a transaction. Reads come in two forms: getRecent
 * and getAllRecent return Flows built with createFlow that are tied to the voice_recordings table,
 * while getById, olderThan and outboxRows are one-shot suspending reads. Nullable fields are
 * written as SQL NULL and read back by checking isNull first, and booleans are stored as the
 * integers 1 and 0. Every statement is prepared on the connection Room hands in and closed in a
 * finally block, whether or not stepping it throws.
 */
package com.belmevo.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.belmevo.app.data.model.VoiceRecording
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements VoiceRecordingDao on top of the RoomDatabase given to the constructor. It holds no
 * state besides that database and the insert adapter built from it, so every call goes straight to
 * SQL on a connection that Room supplies per call.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class VoiceRecordingDao_Impl(
  __db: RoomDatabase,
) : VoiceRecordingDao {
  /**
   * Every method in this class acquires its connection from this database through
   * performSuspending or createFlow, and never through a connection stored here.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insert, so the INSERT text and the binding logic are
   * defined in one place.
   */
  private val __insertAdapterOfVoiceRecording: EntityInsertAdapter<VoiceRecording>
  init {
    this.__db = __db
    this.__insertAdapterOfVoiceRecording = object : EntityInsertAdapter<VoiceRecording>() {
      // INSERT OR REPLACE means a new row that collides with an existing row on a primary-key or
      // unique constraint replaces that row instead of failing. The sixteen placeholders follow
      // the column list in order, and bind must use indices 1 to 16 in that same order. Adding a
      // column means updating the list, the placeholder count and bind together.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `voice_recordings` (`id`,`audioPath`,`transcript`,`timestamp`,`durationMs`,`sendStatus`,`connectionMode`,`linkedMessageId`,`sttSource`,`transcriptionError`,`isTranscribing`,`targetSessionKey`,`firstFailedAt`,`retryCount`,`ccAutoRetryEligible`,`sendContextJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each VoiceRecording property to its 1-based placeholder. Index 1 is id and index 16
      // is sendContextJson, matching the column list in createQuery.
      protected override fun bind(statement: SQLiteStatement, entity: VoiceRecording) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.audioPath)
        statement.bindText(3, entity.transcript)
        statement.bindLong(4, entity.timestamp)
        statement.bindLong(5, entity.durationMs)
        statement.bindText(6, entity.sendStatus)
        statement.bindText(7, entity.connectionMode)
        // Nullable properties are checked one by one and bound as SQL NULL when absent, because
        // bindText and bindLong take only non-null values.
        val _tmpLinkedMessageId: String? = entity.linkedMessageId
        if (_tmpLinkedMessageId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLinkedMessageId)
        }
        statement.bindText(9, entity.sttSource)
        val _tmpTranscriptionError: String? = entity.transcriptionError
        if (_tmpTranscriptionError == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpTranscriptionError)
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The read paths turn
        // any non-zero value back into true.
        val _tmp: Int = if (entity.isTranscribing) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmpTargetSessionKey: String? = entity.targetSessionKey
        if (_tmpTargetSessionKey == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpTargetSessionKey)
        }
        val _tmpFirstFailedAt: Long? = entity.firstFailedAt
        if (_tmpFirstFailedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpFirstFailedAt)
        }
        // retryCount is an Int and is widened to Long for bindLong. The read paths narrow it back
        // with toInt.
        statement.bindLong(14, entity.retryCount.toLong())
        // This nullable Boolean keeps three states: null is stored as NULL, true as 1 and false as
        // 0. That lets a reader tell "never set" apart from false.
        val _tmpCcAutoRetryEligible: Boolean? = entity.ccAutoRetryEligible
        val _tmp_1: Int?
        if (_tmpCcAutoRetryEligible == null) {
          _tmp_1 = null
        } else {
          _tmp_1 = if (_tmpCcAutoRetryEligible) 1 else 0
        }
        if (_tmp_1 == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmp_1.toLong())
        }
        val _tmpSendContextJson: String? = entity.sendContextJson
        if (_tmpSendContextJson == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpSendContextJson)
        }
      }
    }
  }

  /**
   * Upserts one recording as read-write work inside a transaction, which is performSuspending with
   * isReadOnly false and inTransaction true. Observers of the table, such as the Flows from
   * getRecent and getAllRecent, see the change once it commits.
   */
  public override suspend fun insert(recording: VoiceRecording): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVoiceRecording.insert(_connection, recording)
  }

  /**
   * Returns a Flow of the newest recordings for one connectionMode. The query runs again whenever
   * Room reports that voice_recordings has changed, so collectors receive an updated list after
   * each insert, update or delete on that table.
   */
  public override fun getRecent(mode: String, limit: Int): Flow<List<VoiceRecording>> {
    // Matching on connectionMode is exact, and rows come newest first by timestamp. For example,
    // with limit 3 and five rows in that mode stamped 10, 20, 30, 40 and 50, the list holds 50, 40
    // and 30. A limit of 0 gives an empty list, and SQLite treats a negative LIMIT as no upper
    // bound. Rows with equal timestamps come back in no defined order.
    val _sql: String = "SELECT * FROM voice_recordings WHERE connectionMode = ? ORDER BY timestamp DESC LIMIT ?"
    // The false argument means the query block does not run inside a transaction. The array names
    // the tables whose changes re-trigger the query.
    return createFlow(__db, false, arrayOf("voice_recordings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement even when binding, column lookup or row
      // mapping throws, so a failed read does not leave a statement open on the connection.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mode)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name once per run, before any row is stepped, so the
        // order of columns produced by SELECT * does not matter. getColumnIndexOrThrow throws if a
        // named column is missing from the result, which surfaces a schema mismatch at read time
        // rather than as silently wrong fields.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
        val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt, "connectionMode")
        val _columnIndexOfLinkedMessageId: Int = getColumnIndexOrThrow(_stmt, "linkedMessageId")
        val _columnIndexOfSttSource: Int = getColumnIndexOrThrow(_stmt, "sttSource")
        val _columnIndexOfTranscriptionError: Int = getColumnIndexOrThrow(_stmt, "transcriptionError")
        val _columnIndexOfIsTranscribing: Int = getColumnIndexOrThrow(_stmt, "isTranscribing")
        val _columnIndexOfTargetSessionKey: Int = getColumnIndexOrThrow(_stmt, "targetSessionKey")
        val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfCcAutoRetryEligible: Int = getColumnIndexOrThrow(_stmt, "ccAutoRetryEligible")
        val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt, "sendContextJson")
        val _result: MutableList<VoiceRecording> = mutableListOf()
        // Each step advances to the next result row and returns false after the last one. No rows
        // means the loop body never runs and the empty list is returned.
        while (_stmt.step()) {
          val _item: VoiceRecording
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAudioPath: String
          _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          val _tmpTranscript: String
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpSendStatus: String
          _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
          val _tmpConnectionMode: String
          _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
          // Nullable columns are tested with isNull before reading, so a stored NULL becomes a
          // Kotlin null instead of a converted default value.
          val _tmpLinkedMessageId: String?
          if (_stmt.isNull(_columnIndexOfLinkedMessageId)) {
            _tmpLinkedMessageId = null
          } else {
            _tmpLinkedMessageId = _stmt.getText(_columnIndexOfLinkedMessageId)
          }
          val _tmpSttSource: String
          _tmpSttSource = _stmt.getText(_columnIndexOfSttSource)
          val _tmpTranscriptionError: String?
          if (_stmt.isNull(_columnIndexOfTranscriptionError)) {
            _tmpTranscriptionError = null
          } else {
            _tmpTranscriptionError = _stmt.getText(_columnIndexOfTranscriptionError)
          }
          val _tmpIsTranscribing: Boolean
          val _tmp: Int
          // The stored integer is read as Long and narrowed to Int, and then any non-zero value
          // means true. For example, 1 reads as true and 0 as false.
          _tmp = _stmt.getLong(_columnIndexOfIsTranscribing).toInt()
          _tmpIsTranscribing = _tmp != 0
          val _tmpTargetSessionKey: String?
          if (_stmt.isNull(_columnIndexOfTargetSessionKey)) {
            _tmpTargetSessionKey = null
          } else {
            _tmpTargetSessionKey = _stmt.getText(_columnIndexOfTargetSessionKey)
          }
          val _tmpFirstFailedAt: Long?
          if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
            _tmpFirstFailedAt = null
          } else {
            _tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
          }
          val _tmpRetryCount: Int
          // The stored integer is narrowed from Long to Int to match the Int property.
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpCcAutoRetryEligible: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfCcAutoRetryEligible)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfCcAutoRetryEligible).toInt()
          }
          // Gives back the three-state value: NULL maps to null, 0 to false and any other integer
          // to true.
          _tmpCcAutoRetryEligible = _tmp_1?.let { it != 0 }
          val _tmpSendContextJson: String?
          if (_stmt.isNull(_columnIndexOfSendContextJson)) {
            _tmpSendContextJson = null
          } else {
            _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
          }
          // The arguments are positional and must follow the order of VoiceRecording's constructor
          // parameters. Swapping two fields of the same type, such as transcript and sttSource,
          // would still compile but would put the values in the wrong fields.
          _item = VoiceRecording(_tmpId,_tmpAudioPath,_tmpTranscript,_tmpTimestamp,_tmpDurationMs,_tmpSendStatus,_tmpConnectionMode,_tmpLinkedMessageId,_tmpSttSource,_tmpTranscriptionError,_tmpIsTranscribing,_tmpTargetSessionKey,_tmpFirstFailedAt,_tmpRetryCount,_tmpCcAutoRetryEligible,_tmpSendContextJson)
          _result.add(_item)
        }
        // The last expression of the block is the value that the Flow emits for this run of the
        // query.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same as getRecent but across every connectionMode. This Flow also re-runs on any change to
   * voice_recordings.
   */
  public override fun getAllRecent(limit: Int): Flow<List<VoiceRecording>> {
    // With limit 2 and rows stamped 5, 9 and 7, the list holds 9 and then 7. There is no mode
    // filter, so rows from all modes compete for the limit.
    val _sql: String = "SELECT * FROM voice_recordings ORDER BY timestamp DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("voice_recordings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only one argument is bound here: the limit takes placeholder 1 because there is no WHERE
        // clause before it.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
        val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt, "connectionMode")
        val _columnIndexOfLinkedMessageId: Int = getColumnIndexOrThrow(_stmt, "linkedMessageId")
        val _columnIndexOfSttSource: Int = getColumnIndexOrThrow(_stmt, "sttSource")
        val _columnIndexOfTranscriptionError: Int = getColumnIndexOrThrow(_stmt, "transcriptionError")
        val _columnIndexOfIsTranscribing: Int = getColumnIndexOrThrow(_stmt, "isTranscribing")
        val _columnIndexOfTargetSessionKey: Int = getColumnIndexOrThrow(_stmt, "targetSessionKey")
        val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfCcAutoRetryEligible: Int = getColumnIndexOrThrow(_stmt, "ccAutoRetryEligible")
        val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt, "sendContextJson")
        val _result: MutableList<VoiceRecording> = mutableListOf()
        // The row mapping below matches getRecent field for field. A change to one copy of the
        // mapping must be made in all five reading methods.
        while (_stmt.step()) {
          val _item: VoiceRecording
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAudioPath: String
          _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          val _tmpTranscript: String
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpSendStatus: String
          _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
          val _tmpConnectionMode: String
          _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
          val _tmpLinkedMessageId: String?
          if (_stmt.isNull(_columnIndexOfLinkedMessageId)) {
            _tmpLinkedMessageId = null
          } else {
            _tmpLinkedMessageId = _stmt.getText(_columnIndexOfLinkedMessageId)
          }
          val _tmpSttSource: String
          _tmpSttSource = _stmt.getText(_columnIndexOfSttSource)
          val _tmpTranscriptionError: String?
          if (_stmt.isNull(_columnIndexOfTranscriptionError)) {
            _tmpTranscriptionError = null
          } else {
            _tmpTranscriptionError = _stmt.getText(_columnIndexOfTranscriptionError)
          }
          val _tmpIsTranscribing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTranscribing).toInt()
          _tmpIsTranscribing = _tmp != 0
          val _tmpTargetSessionKey: String?
          if (_stmt.isNull(_columnIndexOfTargetSessionKey)) {
            _tmpTargetSessionKey = null
          } else {
            _tmpTargetSessionKey = _stmt.getText(_columnIndexOfTargetSessionKey)
          }
          val _tmpFirstFailedAt: Long?
          if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
            _tmpFirstFailedAt = null
          } else {
            _tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
          }
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpCcAutoRetryEligible: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfCcAutoRetryEligible)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfCcAutoRetryEligible).toInt()
          }
          _tmpCcAutoRetryEligible = _tmp_1?.let { it != 0 }
          val _tmpSendContextJson: String?
          if (_stmt.isNull(_columnIndexOfSendContextJson)) {
            _tmpSendContextJson = null
          } else {
            _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
          }
          _item = VoiceRecording(_tmpId,_tmpAudioPath,_tmpTranscript,_tmpTimestamp,_tmpDurationMs,_tmpSendStatus,_tmpConnectionMode,_tmpLinkedMessageId,_tmpSttSource,_tmpTranscriptionError,_tmpIsTranscribing,_tmpTargetSessionKey,_tmpFirstFailedAt,_tmpRetryCount,_tmpCcAutoRetryEligible,_tmpSendContextJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot lookup of a single recording by id, returning null when no row matches.
   */
  public override suspend fun getById(id: String): VoiceRecording? {
    val _sql: String = "SELECT * FROM voice_recordings WHERE id = ?"
    // A read-only call without a transaction. Unlike the Flow readers, it runs once and does not
    // watch the table.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
        val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt, "connectionMode")
        val _columnIndexOfLinkedMessageId: Int = getColumnIndexOrThrow(_stmt, "linkedMessageId")
        val _columnIndexOfSttSource: Int = getColumnIndexOrThrow(_stmt, "sttSource")
        val _columnIndexOfTranscriptionError: Int = getColumnIndexOrThrow(_stmt, "transcriptionError")
        val _columnIndexOfIsTranscribing: Int = getColumnIndexOrThrow(_stmt, "isTranscribing")
        val _columnIndexOfTargetSessionKey: Int = getColumnIndexOrThrow(_stmt, "targetSessionKey")
        val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfCcAutoRetryEligible: Int = getColumnIndexOrThrow(_stmt, "ccAutoRetryEligible")
        val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt, "sendContextJson")
        val _result: VoiceRecording?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAudioPath: String
          _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          val _tmpTranscript: String
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpSendStatus: String
          _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
          val _tmpConnectionMode: String
          _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
          val _tmpLinkedMessageId: String?
          if (_stmt.isNull(_columnIndexOfLinkedMessageId)) {
            _tmpLinkedMessageId = null
          } else {
            _tmpLinkedMessageId = _stmt.getText(_columnIndexOfLinkedMessageId)
          }
          val _tmpSttSource: String
          _tmpSttSource = _stmt.getText(_columnIndexOfSttSource)
          val _tmpTranscriptionError: String?
          if (_stmt.isNull(_columnIndexOfTranscriptionError)) {
            _tmpTranscriptionError = null
          } else {
            _tmpTranscriptionError = _stmt.getText(_columnIndexOfTranscriptionError)
          }
          val _tmpIsTranscribing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTranscribing).toInt()
          _tmpIsTranscribing = _tmp != 0
          val _tmpTargetSessionKey: String?
          if (_stmt.isNull(_columnIndexOfTargetSessionKey)) {
            _tmpTargetSessionKey = null
          } else {
            _tmpTargetSessionKey = _stmt.getText(_columnIndexOfTargetSessionKey)
          }
          val _tmpFirstFailedAt: Long?
          if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
            _tmpFirstFailedAt = null
          } else {
            _tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
          }
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpCcAutoRetryEligible: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfCcAutoRetryEligible)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfCcAutoRetryEligible).toInt()
          }
          _tmpCcAutoRetryEligible = _tmp_1?.let { it != 0 }
          val _tmpSendContextJson: String?
          if (_stmt.isNull(_columnIndexOfSendContextJson)) {
            _tmpSendContextJson = null
          } else {
            _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
          }
          _result = VoiceRecording(_tmpId,_tmpAudioPath,_tmpTranscript,_tmpTimestamp,_tmpDurationMs,_tmpSendStatus,_tmpConnectionMode,_tmpLinkedMessageId,_tmpSttSource,_tmpTranscriptionError,_tmpIsTranscribing,_tmpTargetSessionKey,_tmpFirstFailedAt,_tmpRetryCount,_tmpCcAutoRetryEligible,_tmpSendContextJson)
        } else {
          // No matching row, including an id that was never inserted or was deleted, yields null
          // instead of an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every recording except the newest keep rows, ordered from newest to oldest.
   */
  public override suspend fun olderThan(keep: Int): List<VoiceRecording> {
    // LIMIT -1 removes the upper bound in SQLite, and OFFSET skips the newest keep rows. For
    // example, with ten rows and keep 3, the seven oldest are returned. With keep 0 every row is
    // returned, and with keep 10 or more the list is empty.
    val _sql: String = "SELECT * FROM voice_recordings ORDER BY timestamp DESC LIMIT -1 OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // keep is bound as the OFFSET value, which is the only placeholder in this query.
        _stmt.bindLong(_argIndex, keep.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
        val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt, "connectionMode")
        val _columnIndexOfLinkedMessageId: Int = getColumnIndexOrThrow(_stmt, "linkedMessageId")
        val _columnIndexOfSttSource: Int = getColumnIndexOrThrow(_stmt, "sttSource")
        val _columnIndexOfTranscriptionError: Int = getColumnIndexOrThrow(_stmt, "transcriptionError")
        val _columnIndexOfIsTranscribing: Int = getColumnIndexOrThrow(_stmt, "isTranscribing")
        val _columnIndexOfTargetSessionKey: Int = getColumnIndexOrThrow(_stmt, "targetSessionKey")
        val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfCcAutoRetryEligible: Int = getColumnIndexOrThrow(_stmt, "ccAutoRetryEligible")
        val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt, "sendContextJson")
        val _result: MutableList<VoiceRecording> = mutableListOf()
        // The rows come back in the same newest-first order as the SQL, so the first element is
        // the most recent row outside the kept set.
        while (_stmt.step()) {
          val _item: VoiceRecording
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAudioPath: String
          _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          val _tmpTranscript: String
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpSendStatus: String
          _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
          val _tmpConnectionMode: String
          _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
          val _tmpLinkedMessageId: String?
          if (_stmt.isNull(_columnIndexOfLinkedMessageId)) {
            _tmpLinkedMessageId = null
          } else {
            _tmpLinkedMessageId = _stmt.getText(_columnIndexOfLinkedMessageId)
          }
          val _tmpSttSource: String
          _tmpSttSource = _stmt.getText(_columnIndexOfSttSource)
          val _tmpTranscriptionError: String?
          if (_stmt.isNull(_columnIndexOfTranscriptionError)) {
            _tmpTranscriptionError = null
          } else {
            _tmpTranscriptionError = _stmt.getText(_columnIndexOfTranscriptionError)
          }
          val _tmpIsTranscribing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTranscribing).toInt()
          _tmpIsTranscribing = _tmp != 0
          val _tmpTargetSessionKey: String?
          if (_stmt.isNull(_columnIndexOfTargetSessionKey)) {
            _tmpTargetSessionKey = null
          } else {
            _tmpTargetSessionKey = _stmt.getText(_columnIndexOfTargetSessionKey)
          }
          val _tmpFirstFailedAt: Long?
          if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
            _tmpFirstFailedAt = null
          } else {
            _tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
          }
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpCcAutoRetryEligible: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfCcAutoRetryEligible)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfCcAutoRetryEligible).toInt()
          }
          _tmpCcAutoRetryEligible = _tmp_1?.let { it != 0 }
          val _tmpSendContextJson: String?
          if (_stmt.isNull(_columnIndexOfSendContextJson)) {
            _tmpSendContextJson = null
          } else {
            _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
          }
          _item = VoiceRecording(_tmpId,_tmpAudioPath,_tmpTranscript,_tmpTimestamp,_tmpDurationMs,_tmpSendStatus,_tmpConnectionMode,_tmpLinkedMessageId,_tmpSttSource,_tmpTranscriptionError,_tmpIsTranscribing,_tmpTargetSessionKey,_tmpFirstFailedAt,_tmpRetryCount,_tmpCcAutoRetryEligible,_tmpSendContextJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every recording whose firstFailedAt has been set, reading once and not as a Flow.
   */
  public override suspend fun outboxRows(): List<VoiceRecording> {
    // Only a non-null firstFailedAt selects a row. sendStatus and retryCount play no part in the
    // filter, and without ORDER BY the row order is not defined.
    val _sql: String = "SELECT * FROM voice_recordings WHERE firstFailedAt IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // There are no placeholders, so no values are bound before the column lookups.
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
        val _columnIndexOfConnectionMode: Int = getColumnIndexOrThrow(_stmt, "connectionMode")
        val _columnIndexOfLinkedMessageId: Int = getColumnIndexOrThrow(_stmt, "linkedMessageId")
        val _columnIndexOfSttSource: Int = getColumnIndexOrThrow(_stmt, "sttSource")
        val _columnIndexOfTranscriptionError: Int = getColumnIndexOrThrow(_stmt, "transcriptionError")
        val _columnIndexOfIsTranscribing: Int = getColumnIndexOrThrow(_stmt, "isTranscribing")
        val _columnIndexOfTargetSessionKey: Int = getColumnIndexOrThrow(_stmt, "targetSessionKey")
        val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfCcAutoRetryEligible: Int = getColumnIndexOrThrow(_stmt, "ccAutoRetryEligible")
        val _columnIndexOfSendContextJson: Int = getColumnIndexOrThrow(_stmt, "sendContextJson")
        val _result: MutableList<VoiceRecording> = mutableListOf()
        // An empty table, or one where no row has firstFailedAt set, gives an empty list.
        while (_stmt.step()) {
          val _item: VoiceRecording
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAudioPath: String
          _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          val _tmpTranscript: String
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpSendStatus: String
          _tmpSendStatus = _stmt.getText(_columnIndexOfSendStatus)
          val _tmpConnectionMode: String
          _tmpConnectionMode = _stmt.getText(_columnIndexOfConnectionMode)
          val _tmpLinkedMessageId: String?
          if (_stmt.isNull(_columnIndexOfLinkedMessageId)) {
            _tmpLinkedMessageId = null
          } else {
            _tmpLinkedMessageId = _stmt.getText(_columnIndexOfLinkedMessageId)
          }
          val _tmpSttSource: String
          _tmpSttSource = _stmt.getText(_columnIndexOfSttSource)
          val _tmpTranscriptionError: String?
          if (_stmt.isNull(_columnIndexOfTranscriptionError)) {
            _tmpTranscriptionError = null
          } else {
            _tmpTranscriptionError = _stmt.getText(_columnIndexOfTranscriptionError)
          }
          val _tmpIsTranscribing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTranscribing).toInt()
          _tmpIsTranscribing = _tmp != 0
          val _tmpTargetSessionKey: String?
          if (_stmt.isNull(_columnIndexOfTargetSessionKey)) {
            _tmpTargetSessionKey = null
          } else {
            _tmpTargetSessionKey = _stmt.getText(_columnIndexOfTargetSessionKey)
          }
          val _tmpFirstFailedAt: Long?
          if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
            _tmpFirstFailedAt = null
          } else {
            _tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
          }
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpCcAutoRetryEligible: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfCcAutoRetryEligible)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfCcAutoRetryEligible).toInt()
          }
          _tmpCcAutoRetryEligible = _tmp_1?.let { it != 0 }
          val _tmpSendContextJson: String?
          if (_stmt.isNull(_columnIndexOfSendContextJson)) {
            _tmpSendContextJson = null
          } else {
            _tmpSendContextJson = _stmt.getText(_columnIndexOfSendContextJson)
          }
          _item = VoiceRecording(_tmpId,_tmpAudioPath,_tmpTranscript,_tmpTimestamp,_tmpDurationMs,_tmpSendStatus,_tmpConnectionMode,_tmpLinkedMessageId,_tmpSttSource,_tmpTranscriptionError,_tmpIsTranscribing,_tmpTargetSessionKey,_tmpFirstFailedAt,_tmpRetryCount,_tmpCcAutoRetryEligible,_tmpSendContextJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the transcript, the isTranscribing flag, the error and sttSource of one row in a
   * single UPDATE. Other columns, including sendStatus, keep their values.
   */
  public override suspend fun updateTranscript(
    id: String,
    transcript: String,
    transcribing: Boolean,
    error: String?,
    sttSource: String,
  ) {
    // The SET placeholders take positions 1 to 4 and the id in WHERE takes 5, so the binding below
    // must keep that order.
    val _sql: String = "UPDATE voice_recordings SET transcript = ?, isTranscribing = ?, transcriptionError = ?, sttSource = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, transcript)
        _argIndex = 2
        val _tmp: Int = if (transcribing) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 3
        // A null error clears transcriptionError to NULL instead of leaving the old message in
        // place.
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, sttSource)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        // Executes the UPDATE. The number of rows changed is not checked, so an unknown id changes
        // nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the isTranscribing flag and transcriptionError of one row, leaving the transcript
   * and sttSource as they are.
   */
  public override suspend fun setTranscribing(
    id: String,
    transcribing: Boolean,
    error: String?,
  ) {
    // The flag and the error are always written together, so passing a null error also clears any
    // previous error on that row.
    val _sql: String = "UPDATE voice_recordings SET isTranscribing = ?, transcriptionError = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (transcribing) 1 else 0
        // The flag is stored as 1 or 0, the same encoding that insert and the readers use.
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the sendStatus of one row and replaces its linkedMessageId, which may be set to NULL.
   */
  public override suspend fun updateSend(
    id: String,
    status: String,
    linkedMessageId: String?,
  ) {
    val _sql: String = "UPDATE voice_recordings SET sendStatus = ?, linkedMessageId = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        // Passing null writes NULL, which detaches the row from any linked message.
        // markSentByLinked can then no longer reach this row.
        if (linkedMessageId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, linkedMessageId)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates sendStatus on every row whose linkedMessageId equals the given value, which may be
   * zero, one or several rows.
   */
  public override suspend fun markSentByLinked(linkedMessageId: String, status: String) {
    // Rows whose linkedMessageId is NULL never match, because in SQL the comparison = with NULL is
    // never true.
    val _sql: String = "UPDATE voice_recordings SET sendStatus = ? WHERE linkedMessageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, linkedMessageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with the given id. The column values, including audioPath, are simply dropped
   * with the row.
   */
  public override suspend fun deleteById(id: String) {
    val _sql: String = "DELETE FROM voice_recordings WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A missing id deletes nothing and does not throw.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row in voice_recordings in one statement, inside a transaction. Flows from
   * getRecent and getAllRecent then emit empty lists.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM voice_recordings"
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
   * Room queries this companion for the type converters that this DAO depends on.
   */
  public companion object {
    /**
     * Every column maps directly to an SQLite text or integer type, so no converter classes are
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
