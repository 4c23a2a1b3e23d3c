/*
 * Defines the Room migrations that move the schema from version 1 up to 10, one version step per
 * object. Each runs raw SQL to add a table, columns or an index. Room chains them when they are
 * registered on the database builder, so a version 4 install runs 4_5 through 9_10 in order.
 */
@file:JvmName("QuanemexDatabaseKt")

package com.belmevo.app.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * IF NOT EXISTS keeps a rerun from failing if the table is already there.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS voice_recordings (
                id TEXT NOT NULL PRIMARY KEY,
                audioPath TEXT NOT NULL,
                transcript TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                durationMs INTEGER NOT NULL,
                sendStatus TEXT NOT NULL,
                connectionMode TEXT NOT NULL,
                linkedMessageId TEXT,
                sttSource TEXT NOT NULL,
                transcriptionError TEXT,
                isTranscribing INTEGER NOT NULL
            )
        """.trimIndent())
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // A NOT NULL column added by ALTER TABLE needs a default, so existing rows get 0.
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN isProactive INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE voice_recordings ADD COLUMN targetSessionKey TEXT")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE voice_recordings ADD COLUMN firstFailedAt INTEGER")
        // Existing recordings start with retryCount 0 and a null firstFailedAt.
        db.execSQL("ALTER TABLE voice_recordings ADD COLUMN retryCount INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Nullable with no default, so recordings made before this version read null, not 0.
        db.execSQL("ALTER TABLE voice_recordings ADD COLUMN ccAutoRetryEligible INTEGER")
    }
}

val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The same column goes into both tables in this one step.
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN sendContextJson TEXT")
        db.execSQL("ALTER TABLE voice_recordings ADD COLUMN sendContextJson TEXT")
    }
}

val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN turnStatus TEXT")
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN turnNotice TEXT")
    }
}

val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN sendFailureReason TEXT")
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN sendAttemptAt INTEGER")
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN neverLeftPhone INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The name follows Room's index_table_columns pattern. The column order lets lookups
        // filter on connectionMode and sessionKey and read rows ordered by timestamp, with
        // messageId breaking ties.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS index_chat_messages_connectionMode_sessionKey_timestamp_messageId " +
                "ON chat_messages (connectionMode, sessionKey, timestamp, messageId)",
        )
    }
}
