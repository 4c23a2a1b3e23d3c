/*
 * Sends the current draft and attachments under a fresh operation id, and ignores a stale scope, a
 * busy or disabled state, or empty input; source "kap" goes to sendKAP instead. The operation is
 * journaled, staged and saved as unconfirmed before the RPC runs. So a later failure keeps the
 * input and reports unconfirmed delivery, unless the receipt shows the input was accepted.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.ui.chat.ManagedAgentAttachmentPolicy
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun KimiStore.sendScoped(expectedScope: KimiDraftScope?) {
    // A null scope, or one that differs from the current draft's scope, means the call belongs to
    // another draft, so nothing is sent.
    if (expectedScope == null || expectedScope != state.value.draftScope) return
    if (state.value.source == "kap") { sendKAP(); return }
    val initial = state.value
    if (!initial.canAct || initial.busy || (initial.draft.isBlank() && initial.attachments.isEmpty())) return
    // The captured generation is checked through current() after each await; once the store has
    // moved on, state updates and the busy reset are skipped.
    val operation = UUID.randomUUID().toString(); val capturedGeneration = generation
    val blocks = JSONArray().apply { if (initial.draft.isNotEmpty()) put(JSONObject().put("type", "text").put("text", initial.draft)); initial.attachments.forEach { put(ManagedAgentAttachmentPolicy.wire(it)) } }
    mutable.update { it.copy(busy = true) }
    fun releaseBusy() { if (!current(capturedGeneration)) return; mutable.update { it.copy(busy = false) } }
    // Becomes true once the operation is journaled; later failures keep the input and mark delivery unconfirmed.
    var committed = false
    try {
        // A rejected payload or a failed journal throws while committed is still false, so the
        // catch removes the receipt and calls fail().
        require(KimiPayloadLimit.accepts(blocks)); check(journal(operation, "send", initial.sessionId, "", blocks, initial.draft)); if (!current(capturedGeneration)) return
        committed = true; managed.submissions[operation] = ManagedAgentSubmission(expectedScope, initial.draft, initial.attachments); managed.stageInput(operation, blocks.objects()); recordReceipt(operation, JSONObject().put("state", "unconfirmed")); savePaper()
        recordReceipt(operation, flying(operation) { sendResult(operation, blocks) })
    } catch (error: CancellationException) { throw error
    } catch (error: Exception) { if (!committed) { if (current(capturedGeneration)) { mutable.update { it.copy(receipts = it.receipts - operation) }; fail() } } else if (current(capturedGeneration)) { val receipt = recordReceipt(operation, JSONObject().put("state", "unconfirmed")); if (!managed.inputAccepted(receipt)) { deliveryErrorOperation = operation; mutable.update { it.copy(notice = copy("投递尚未确认，输入已保留，请刷新核实后再发送", "Delivery unconfirmed. Input preserved; refresh to reconcile before sending again.")) } } }
    } finally { releaseBusy() }
}
