package com.belmevo.app.data.remote

import javax.inject.Singleton

// Nested data types that hold coding and voice usage statistics, a heatmap day and a level record.
@Singleton
class QuanemexCloudAPI {

    data class UsageVoiceStats(
        val totalChars: Int,
        val totalWords: Int,
        val totalCount: Int,
        val monthChars: Int,
        val bleShare: Double,
        val savedMinutes: Int,
        val savedSeconds: Int,
        val streakDays: Int
    )

    /**
     * topModel has no default but sits after defaulted shares, so a call that leaves out
     * codexShare, grokShare or cursorShare must pass topModel and later fields by name.
     */
    data class UsageCodingStats(
        val activeDays: Int,
        val sessions: Int,
        val longestStreak: Int,
        val currentStreak: Int,
        val ccShare: Double,
        val codexShare: Double? = null,
        val grokShare: Double? = null,
        val cursorShare: Double? = null,
        val topModel: String?,
        val kimiShare: Double? = null,
        val dshShare: Double? = null,
        val piShare: Double? = null
    )

    /**
     * Per-tool turn counts default to null, so a day built without them compares unequal to an
     * otherwise identical day that sets them to zero.
     */
    data class UsageHeatmapDay(
        val day: String,
        val voiceChars: Int,
        val codingTurns: Int,
        val level: Int,
        val ccTurns: Int? = null,
        val codexTurns: Int? = null,
        val grokTurns: Int? = null,
        val cursorTurns: Int? = null,
        val kimiTurns: Int? = null,
        val dshTurns: Int? = null,
        val piTurns: Int? = null
    )

    data class UsageLevelInfo(
        val current: Int,
        val progress: Double
    )

}
