/*
 * Holds a schedule's kind and value strings, with tz defaulting to null.
 */
package com.belmevo.app.ui.nextingtasks

data class QuanemexTaskSchedule(
    val kind: String,
    val value: String,
    val tz: String? = null,
)
