/*
 * Draws one transcript row, chosen by index, from the captured row list. It reads the DshPaperRow,
 * converts its wire role with ManagedAgentTranscriptRole.fromWire and builds a status label from
 * the row's detail. It then passes everything to ManagedAgentTranscriptRow with a fixed display
 * name and the store's control scope as a string.
 */
package com.belmevo.app.ui.dsh

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.chat.ManagedAgentTranscriptItem
import com.belmevo.app.ui.chat.ManagedAgentTranscriptRole
import com.belmevo.app.ui.chat.ManagedAgentTranscriptRow

class DshPaperRowItem(
    private val items: List<DshPaperRow>,
    private val store: DshStore,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items; an index out of range throws.
        val row = this.items[index]
        val id = row.id
        val role = ManagedAgentTranscriptRole.fromWire(row.role)
        val text = row.text
        // A blank detail gives an empty status. Any other value joins the local-submission prefix
        // to a label for that value. For example, "queued" gives the prefix plus the queued text,
        // while an unknown value such as "pending" falls to the unconfirmed text.
        val status = if (row.detail.isBlank()) {
            ""
        } else {
            copy(zh = "本地提交 · ", en = "Local submission · ") + when (row.detail) {
                "dispatching" -> copy(zh = "发送中", en = "Dispatching")
                "queued" -> copy(zh = "已排队", en = "Queued")
                "handedOff" -> copy(
                    zh = "已交接，等待完成",
                    en = "Handed off; awaiting completion",
                )
                "completed" -> copy(zh = "已完成", en = "Completed")
                "rejected" -> copy(zh = "已拒绝或取消", en = "Rejected or cancelled")
                else -> copy(zh = "尚未确认", en = "Unconfirmed")
            }
        }
        val image = row.image
        val mimeType = row.mimeType
        val sentAt = row.sentAt
        val targetDelivered = row.targetDelivered
        ManagedAgentTranscriptRow(
            item = ManagedAgentTranscriptItem(
                id = id,
                role = role,
                text = text,
                detail = status,
                imageBase64 = image,
                imageMimeType = mimeType,
                sentAt = sentAt,
                targetDelivered = targetDelivered,
            ),
            displayName = "DeepSeek Harness",
            controlScope = store.controlScope.toString(),
        )
    }
}
