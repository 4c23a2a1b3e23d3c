/*
 * Wraps the platform speech recognizer so a caller can start listening and later collect the best
 * transcript. start runs on the main thread: it checks RECORD_AUDIO and service availability, ends
 * any earlier session, then creates and starts a recognizer. That recognizer's listener keeps the
 * latest non-blank result in latestText. stop ends the session and returns that text trimmed. The
 * volatile fields are shared between the suspend calls and the listener callbacks.
 */
package com.belmevo.app.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

import androidx.core.content.ContextCompat

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lightweight, best-effort Android system speech recognition fallback. It never prompts for the
 * runtime permission, shows no UI and does not log transcripts.
 */
@Singleton
class AndroidSpeechRecognizerFallback @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Set only after startListening returns without throwing, and cleared by stopOnMain.
     */
    @Volatile private var recognizer: SpeechRecognizer? = null
    /**
     * Guards error logging, so errors that arrive after stopOnMain cleared the session are not
     * logged.
     */
    @Volatile private var started = false
    @Volatile private var latestText = ""

    suspend fun start(): Boolean = withContext(Dispatchers.Main) {
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            Log.w(TAG, "Speech fallback unavailable: RECORD_AUDIO permission missing")
            return@withContext false
        }
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            Log.w(TAG, "Speech fallback unavailable: no recognition service")
            return@withContext false
        }

        // Ends any earlier session first, so at most one recognizer is held. latestText is then
        // reset so text from that session is not returned.
        stopOnMain()
        latestText = ""
        // If creation fails, start returns false and no field is changed.
        val next = runCatching { SpeechRecognizer.createSpeechRecognizer(context) }.getOrNull()
            ?: return@withContext false

        next.setRecognitionListener(listener)

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }

        // recognizer and started are assigned only if startListening does not throw. On failure
        // the new instance is destroyed and start returns false.
        runCatching {
            next.startListening(intent)
            recognizer = next
            started = true
        }.onFailure { err ->
            Log.w(TAG, "Speech fallback start failed: ${err.message}")
            next.destroy()
        }.isSuccess
    }

    suspend fun stop(): String = withContext(Dispatchers.Main) {
        stopOnMain()
        // Returns an empty string when no non-blank result arrived.
        latestText.trim()
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(partialResults: Bundle?) {
            update(partialResults)
        }

        override fun onResults(results: Bundle?) {
            update(results)
        }

        // Errors leave latestText alone, so text gathered before an error is still returned by
        // stop.
        override fun onError(error: Int) {
            if (started) {
                Log.d(TAG, "Speech fallback ended with error=$error")
            }
        }

        private fun update(bundle: Bundle?) {
            val text = bundle
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.trim()
                .orEmpty()
            // Blank results are ignored, so a partial "hello" followed by an empty final result
            // still keeps "hello".
            if (text.isNotBlank()) latestText = text
        }
    }

    /**
     * Fields are cleared before the teardown calls. Each call is wrapped on its own, so a throw
     * from one still lets the rest run.
     */
    private fun stopOnMain() {
        val next = recognizer
        recognizer = null
        started = false
        runCatching { next?.stopListening() }
        runCatching { next?.cancel() }
        runCatching { next?.destroy() }
    }

    private companion object {
        const val TAG = "AndroidSpeechFallback"
    }
}
