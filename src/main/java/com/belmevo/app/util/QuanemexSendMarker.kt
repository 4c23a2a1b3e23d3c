package com.belmevo.app.util

/** The `<!-- quanemex-send:<id> -->` block an outbox send appends, with the blank lines before it. */
private val QUANEMEX_SEND_MARKER = Regex("""\s*<!--\s*quanemex-send:[^>]*-->""")

/** The text a user sent, as shown in the transcript: with the send marker removed. */
fun stripQuanemexSendMarker(text: String): String = QUANEMEX_SEND_MARKER.replace(text, "")

@JvmName("stripQuanemexSendMarkerOf")
fun String.stripQuanemexSendMarker(): String = stripQuanemexSendMarker(this)
