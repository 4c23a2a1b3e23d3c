/*
 * Plain copy of the ApplicationExitInfo fields that ProcessExitRecorder writes out.
 */
package com.belmevo.app.diagnostics

data class ProcessExitRecord(
    val timestampMs: Long,
    val pid: Int,
    val reason: Int,
    val status: Int,
    val importance: Int,
    val pssKb: Long,
    val rssKb: Long,
    val processStateSummary: ByteArray? = null,
)
