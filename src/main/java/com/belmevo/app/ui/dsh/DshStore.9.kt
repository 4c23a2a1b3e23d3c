package com.belmevo.app.ui.dsh

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class DshStore(private val ctx: Context, private val api: BelmevoApi) : DefaultLifecycleObserver {
    private val container = ctx.applicationContext as BelmevoApp
    val scope = container.appScope
    private val mutable = MutableStateFlow(DshState())
    val state: StateFlow<DshState> = mutable.asStateFlow()

    fun send(expected: DshDraftScope?): Job = scope.launch {
        val value = state.value
        // A null or stale scope never sends, nor does blank text with no attachments; busy blocks
        // a second concurrent send.
        if (expected == null || expected != value.draftScope || !value.canAct || value.busy ||
            value.draft.isBlank() && value.attachments.isEmpty()
        ) {
            return@launch
        }
        // Captured so later state updates are skipped if the identity changed while the send was
        // in flight.
        val identity = identity()
        val res = UUID.randomUUID().toString()
        val parts = JSONArray()
        if (value.draft.isNotEmpty()) {
            parts.put(JSONObject().put("type", "text").put("text", value.draft))
        }
        for (attachment in value.attachments) {
            parts.put(attachment)
        }
        mutable.update { it.copy(busy = true) }
        try {
            val status = dispatchSend(res, parts)
            // Any other status keeps the draft for retry.
            if (current(identity) && status in setOf("queued", "dispatching", "handedOff", "completed")) {
                // Only remove what was sent; text or attachments added meanwhile are kept.
                mutable.update {
                    it.copy(
                        draft = if (it.draft == value.draft) "" else it.draft,
                        attachments = if (it.attachments.take(value.attachments.size) == value.attachments) {
                            it.attachments.drop(value.attachments.size)
                        } else {
                            it.attachments
                        }
                    )
                }
                saveDraft()
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported through
            // fail().
            throw e
        } catch (e: Exception) {
            if (current(identity)) {
                fail(e)
            }
        } finally {
            // Busy is cleared only for the same identity; savePaper runs in every case.
            if (current(identity)) {
                mutable.update { it.copy(busy = false) }
            }
            savePaper()
        }
    }

}
