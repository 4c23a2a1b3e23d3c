/*
 * Lists the reasons a remote voice capture can fail.
 */
package com.belmevo.app.ui.remote

enum class RemoteVoiceFailure { MicrophoneUnavailable, NoSpeech, ConnectionLost, RecognitionUnavailable }
