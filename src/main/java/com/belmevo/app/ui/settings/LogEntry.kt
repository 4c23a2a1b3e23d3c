/*
 * Carries one log line as four strings: timestamp, level, tag and message.
 */
package com.belmevo.app.ui.settings

data class LogEntry(
    val timestamp: String,
    val level: String,
    val tag: String,
    val message: String
)
