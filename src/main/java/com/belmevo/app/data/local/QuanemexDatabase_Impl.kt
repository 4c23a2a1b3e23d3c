/*
 * Implements the Room database over two tables, chat_messages and voice_recordings. The open
 * delegate creates, drops and checks the schema. The invalidation tracker watches both tables for
 * changes. The two DAOs are built lazily and then shared. When a database is opened, the delegate
 * either creates every table or compares the live tables with the expected layout, and onOpen then
 * starts change tracking on that connection. The auto-migration hooks return empty collections, so
 * this class declares no auto-migrations.
 */
package com.belmevo.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class QuanemexDatabase_Impl : QuanemexDatabase() {
  /**
   * Built on the first chatMessageDao call and reused afterwards. Kotlin's default lazy mode is
   * synchronized, so two threads racing on the first call still get the same instance.
   */
  private val _chatMessageDao: Lazy<ChatMessageDao> = lazy {
    ChatMessageDao_Impl(this)
  }

  /**
   * Follows the same lazy rule as _chatMessageDao: one VoiceRecordingDao_Impl per database
   * instance, created on first use.
   */
  private val _voiceRecordingDao: Lazy<VoiceRecordingDao> = lazy {
    VoiceRecordingDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema version is 10. The first hash string is the same value that createAllTables
    // writes into room_master_table, and Room compares the stored value with the expected one when
    // it opens an existing file. If the schema text changes, both places must change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(10, "a92c871b3f927c672ef5f89c3b5c73c2", "7ca6e5a0229d5433ca005fa259603bd3") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Each NOT NULL column here must appear with notNull true in onValidateSchema, and each
        // nullable column with false. Otherwise a freshly created table would fail its own
        // validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`messageId` TEXT NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `sessionKey` TEXT NOT NULL, `connectionMode` TEXT NOT NULL, `sendStatus` TEXT, `attachmentsJson` TEXT, `toolCallsJson` TEXT, `isProactive` INTEGER NOT NULL, `sendContextJson` TEXT, `turnStatus` TEXT, `turnNotice` TEXT, `sendFailureReason` TEXT, `sendAttemptAt` INTEGER, `neverLeftPhone` INTEGER NOT NULL, PRIMARY KEY(`messageId`))")
        // The column order matters. A lookup that filters on connectionMode and sessionKey and
        // sorts by timestamp can walk this index, and messageId breaks ties between equal
        // timestamps.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_connectionMode_sessionKey_timestamp_messageId` ON `chat_messages` (`connectionMode`, `sessionKey`, `timestamp`, `messageId`)")
        // This table gets no index, which is why validation later builds an empty index set for
        // it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `voice_recordings` (`id` TEXT NOT NULL, `audioPath` TEXT NOT NULL, `transcript` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `sendStatus` TEXT NOT NULL, `connectionMode` TEXT NOT NULL, `linkedMessageId` TEXT, `sttSource` TEXT NOT NULL, `transcriptionError` TEXT, `isTranscribing` INTEGER NOT NULL, `targetSessionKey` TEXT, `firstFailedAt` INTEGER, `retryCount` INTEGER NOT NULL, `ccAutoRetryEligible` INTEGER, `sendContextJson` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 stores the identity hash. It is replaced rather than duplicated if
        // createAllTables runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a92c871b3f927c672ef5f89c3b5c73c2')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the two entity tables are dropped here. room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `chat_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `voice_recordings`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, so change tracking is attached before any observer depends on it.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before migrations start, with the same connection they will use.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with what read() returns from
      // the live database. The first table that differs ends the method with a failed result.
      // Valid is returned only when both tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsChatMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, notNull, primary key position and default
        // value. Position 1 makes messageId the single primary key column, 0 means the column is
        // not part of the key, and null means no default value.
        _columnsChatMessages.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("sessionKey", TableInfo.Column("sessionKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("connectionMode", TableInfo.Column("connectionMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("sendStatus", TableInfo.Column("sendStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("attachmentsJson", TableInfo.Column("attachmentsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("toolCallsJson", TableInfo.Column("toolCallsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // isProactive is a Boolean-style INTEGER column and is NOT NULL. neverLeftPhone follows
        // the same rule, while sendAttemptAt may be null.
        _columnsChatMessages.put("isProactive", TableInfo.Column("isProactive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("sendContextJson", TableInfo.Column("sendContextJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("turnStatus", TableInfo.Column("turnStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("turnNotice", TableInfo.Column("turnNotice", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("sendFailureReason", TableInfo.Column("sendFailureReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("sendAttemptAt", TableInfo.Column("sendAttemptAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("neverLeftPhone", TableInfo.Column("neverLeftPhone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // This entry must match the CREATE INDEX statement: non-unique, the same four columns in
        // the same order, all ASC. If the index is renamed or reordered in one place only,
        // validation fails.
        _indicesChatMessages.add(TableInfo.Index("index_chat_messages_connectionMode_sessionKey_timestamp_messageId", false, listOf("connectionMode", "sessionKey", "timestamp", "messageId"), listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoChatMessages: TableInfo = TableInfo("chat_messages", _columnsChatMessages, _foreignKeysChatMessages, _indicesChatMessages)
        val _existingChatMessages: TableInfo = read(connection, "chat_messages")
        // The equality covers columns, foreign keys and indices. For example, if a live
        // chat_messages table lacked sendAttemptAt, the Found text would omit that column and the
        // open would be rejected with both descriptions in the message.
        if (!_infoChatMessages.equals(_existingChatMessages)) {
          // The message names the table and its entity class and prints the expected and found
          // layouts one after the other, so the difference can be read directly.
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_messages(com.belmevo.app.data.model.ChatMessage).
              | Expected:
              |${_infoChatMessages}
              | Found:
              |${_existingChatMessages}
              """.trimMargin())
        }
        // Reached only after chat_messages has passed. voice_recordings is checked column by
        // column in the same way.
        val _columnsVoiceRecordings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is the primary key at position 1. Every other column here uses position 0.
        _columnsVoiceRecordings.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("audioPath", TableInfo.Column("audioPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("transcript", TableInfo.Column("transcript", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("sendStatus", TableInfo.Column("sendStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("connectionMode", TableInfo.Column("connectionMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("linkedMessageId", TableInfo.Column("linkedMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("sttSource", TableInfo.Column("sttSource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("transcriptionError", TableInfo.Column("transcriptionError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("isTranscribing", TableInfo.Column("isTranscribing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("targetSessionKey", TableInfo.Column("targetSessionKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("firstFailedAt", TableInfo.Column("firstFailedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // ccAutoRetryEligible is a nullable INTEGER, so a row can hold null as well as 0 or 1.
        // retryCount, by contrast, is NOT NULL.
        _columnsVoiceRecordings.put("ccAutoRetryEligible", TableInfo.Column("ccAutoRetryEligible", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVoiceRecordings.put("sendContextJson", TableInfo.Column("sendContextJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys are expected, and the index set stays empty to match the index-free
        // CREATE TABLE.
        val _foreignKeysVoiceRecordings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVoiceRecordings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVoiceRecordings: TableInfo = TableInfo("voice_recordings", _columnsVoiceRecordings, _foreignKeysVoiceRecordings, _indicesVoiceRecordings)
        val _existingVoiceRecordings: TableInfo = read(connection, "voice_recordings")
        if (!_infoVoiceRecordings.equals(_existingVoiceRecordings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |voice_recordings(com.belmevo.app.data.model.VoiceRecording).
              | Expected:
              |${_infoVoiceRecordings}
              | Found:
              |${_existingVoiceRecordings}
              """.trimMargin())
        }
        // Both tables matched, so no error message is returned.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because this database declares no FTS shadow tables and no views. Only
    // the two table names below are tracked.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "chat_messages", "voice_recordings")
  }

  public override fun clearAllTables() {
    // Removes the rows of both tables through the base class. The table definitions themselves
    // remain.
    super.performClear(false, "chat_messages", "voice_recordings")
  }

  /**
   * Links each DAO interface to the converter classes its implementation reports, so Room can
   * match the converters it needs against those supplied for that DAO.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ChatMessageDao::class, ChatMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VoiceRecordingDao::class, VoiceRecordingDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty, because no auto-migration needs a spec class.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so the schema gets no automatic migration steps.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily built instance, so every caller shares one DAO for this database.
   */
  public override fun chatMessageDao(): ChatMessageDao = _chatMessageDao.value

  public override fun voiceRecordingDao(): VoiceRecordingDao = _voiceRecordingDao.value
}
