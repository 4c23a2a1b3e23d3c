/*
 * Enumerates three voice zones: SEND, CONVERT and CANCEL, with no behaviour attached.
 */
package com.belmevo.app.voice

enum class VoiceZone { SEND, CONVERT, CANCEL }
