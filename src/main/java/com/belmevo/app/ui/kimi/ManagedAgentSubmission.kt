/*
 * Records the text and attachments that were sent from a draft scope, and works out what should
 * stay in the draft afterwards.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.ui.chat.ManagedAgentAttachmentPolicy
import org.json.JSONArray
import org.json.JSONObject

data class ManagedAgentSubmission(
    val scope: KimiDraftScope,
    val text: String,
    val media: List<JSONObject>
) {
    fun retiring(current: KimiDraft<JSONObject>): KimiDraft<JSONObject> {
        val sent = JSONArray(media.map(ManagedAgentAttachmentPolicy::wire))
        // Sent attachments are removed only if the leading attachments of the draft still match
        // them in wire form. For example, if two were sent and the draft now holds three whose
        // first two match, one remains.
        val unchanged = KimiSchema.equal(
            JSONArray(current.attachments.take(media.size).map(ManagedAgentAttachmentPolicy::wire)),
            sent
        )
        return KimiDraft(
            text = if (current.text == text) "" else current.text,
            attachments = if (unchanged) current.attachments.drop(media.size) else current.attachments
        )
    }
}
