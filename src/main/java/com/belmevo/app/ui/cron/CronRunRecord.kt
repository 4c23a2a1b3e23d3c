package com.belmevo.app.ui.cron

// 执行历史条目
data class CronRunRecord(
    val id: String,
    val jobId: String,
    val jobName: String? = null,
    val timestampMs: Long,
    val status: String,
    val summary: String?,
    val error: String?,
    val durationMs: Long?,
    val deliveryStatus: String? = null,
    val model: String? = null,
    val tokenUsage: Long? = null,
    val runAtMs: Long? = null,
)
