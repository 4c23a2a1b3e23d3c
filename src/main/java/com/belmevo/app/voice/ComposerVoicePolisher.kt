/*
 * Turns each finished streaming dictation into an optional cloud-polished draft for the composer.
 * A completion that passes the polish policy and has a signed-in account starts one polish job,
 * cancelling the previous one. While it runs, polishing holds a marker for the owner and inserted
 * draft, and a changed result is emitted on results. Any non-idle voice phase or account switch
 * cancels the job and clears the marker.
 */
package com.belmevo.app.voice

import android.content.Context
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ui.remote.RemoteDictationCoordinator
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Singleton
class ComposerVoicePolisher @Inject constructor(
    @ApplicationContext private val context: Context,
    streamingVoice: StreamingVoiceManager,
    private val api: QuanemexCloudAPI,
    private val accounts: AccountSubscriptionStore
) {
    /**
     * SupervisorJob keeps one failed or cancelled child from cancelling the collectors and later
     * polish jobs sharing this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Guards job and the marker swap so onCompletion and cancel cannot interleave.
     */
    private val lock = Any()
    private var job: Job? = null
    private val mutablePolishing = MutableStateFlow<ComposerVoicePolishing?>(null)
    val polishing: StateFlow<ComposerVoicePolishing?> = mutablePolishing.asStateFlow()
    /**
     * With no replay, results emitted while nobody collects are lost; the extra buffer lets emit
     * proceed without waiting while up to four results sit unread by a slow collector.
     */
    private val mutableResults = MutableSharedFlow<ComposerVoicePolished>(extraBufferCapacity = 4)
    val results: SharedFlow<ComposerVoicePolished> = mutableResults.asSharedFlow()

    init {
        scope.launch { streamingVoice.completions.collect { onCompletion(it) } }
        // A new voice session supersedes any pending polish.
        scope.launch {
            streamingVoice.state.map { it.phase }.distinctUntilChanged().collect {
                if (it != StreamingVoicePhase.IDLE) cancel()
            }
        }
        // Switching accounts discards polish work started for the previous one.
        scope.launch {
            accounts.state.map { it.account }.distinctUntilChanged().collect { cancel() }
        }
    }

    private fun onCompletion(completion: StreamingVoiceCompletion) {
        val request = ComposerVoicePolishPolicy.request(
            completion,
            enabled = RemoteDictationCoordinator.polishEnabled(context)
        ) ?: return
        // Without a userId nothing is requested and the current marker is left as it is.
        val account = accounts.state.value.account.takeIf { it.userId != null } ?: return
        val marker = ComposerVoicePolishing(request.owner, request.insertedDraft)
        synchronized(lock) {
            job?.cancel()
            mutablePolishing.value = marker
            job = scope.launch {
                try {
                    // After 6 seconds the call yields null, so nothing is emitted, and the finally
                    // block still clears the marker.
                    val result = withTimeoutOrNull(6_000) {
                        api.polishDictation(
                            text = request.transcript,
                            account = account,
                            appCategory = "chat"
                        )
                    } ?: return@launch
                    // Rechecks the account after the network call, so text fetched for a previous
                    // account is dropped.
                    if (result.changed && accounts.state.value.account == account) {
                        val polished = ComposerVoicePolishPolicy
                            .polishedDraft(request, result.text) ?: return@launch
                        mutableResults.emit(
                            ComposerVoicePolished(
                                request.owner,
                                request.insertedDraft,
                                polished
                            )
                        )
                    }
                } finally {
                    // Only clear the indicator if no newer polish has replaced it.
                    mutablePolishing.compareAndSet(marker, null)
                }
            }
        }
    }

    /**
     * Clears the marker at once instead of waiting for the cancelled job's finally block.
     */
    internal fun cancel() = synchronized(lock) {
        job?.cancel()
        job = null
        mutablePolishing.value = null
    }
}
