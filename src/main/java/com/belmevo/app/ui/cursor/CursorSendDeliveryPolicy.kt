/*
 * Classifies the states and error codes reported for a message sent to a desktop agent session,
 * and turns them into send decisions and user-facing text. `outcome`, guarded by `isCliRefusal`,
 * maps a reported state and optional code to accepted, failed or keep-waiting, and
 * `clearsComposer` decides from that outcome whether the draft goes away. On failure,
 * `localFailureCode` reduces a thrown error to a code or message string. `failureDetail` passes
 * that string through the `knownDetail` table, or through the `isMachineText` fallback, to get a
 * Chinese or English sentence. `failureBanner` separately rewrites handoff-style failures into
 * banner text chosen by `hopGreen`, and the object holds no mutable state.
 */
package com.belmevo.app.ui.cursor

import com.belmevo.app.util.L10n
import java.io.IOException

object CursorSendDeliveryPolicy {
    /**
     * `localFailureCode` returns this code for an `IOException`, and `knownDetail` has a row for
     * it, so a network failure ends up as the "network unavailable" sentence.
     */
    const val NETWORK_UNAVAILABLE = "cursor_network_unavailable"
    /**
     * Under the "completed" state, a code with this prefix marks a refusal. Codes such as
     * "cursor_prompt_rejected" in the table also carry it.
     */
    const val CLI_REFUSAL_PREFIX = "cursor_prompt_"
    /**
     * Thirty attempts spaced `POLL_INTERVAL_MS` apart add up to at most 30 × 400 = 12 000 ms
     * between polls.
     */
    const val POLL_ATTEMPTS = 30
    const val POLL_INTERVAL_MS = 400L

    /**
     * Produced by `outcome`. ACCEPTED is the only value for which `clearsComposer` returns true.
     */
    enum class Outcome { ACCEPTED, FAILED, KEEP_WAITING }
    enum class Retry { NONE, REPLAY, RESEND_AS_NEW }

    /**
     * Only "completed" and "failedBeforeHandoff" end the exchange. The two "acceptedBy…" states
     * are not terminal, even though `outcome` already reports them as ACCEPTED. Null is not
     * terminal.
     */
    fun isTerminal(state: String?): Boolean {
        return state == "completed" || state == "failedBeforeHandoff"
    }

    /**
     * A null code gives `null == true`, which is false. So a bare "completed" is never treated as
     * a refusal.
     */
    fun isCliRefusal(state: String?, code: String?): Boolean {
        return state == "completed" &&
            code?.startsWith(CLI_REFUSAL_PREFIX) == true
    }

    /**
     * The refusal check must run first, because "completed" is also in the accepted set. For
     * example, ("completed", "cursor_prompt_rate_limited") returns FAILED, while ("completed",
     * null) returns ACCEPTED. A null or unrecognised state such as "queued" falls through to
     * KEEP_WAITING.
     */
    fun outcome(state: String?, code: String? = null): Outcome {
        if (isCliRefusal(state, code)) return Outcome.FAILED
        // "acceptedByDesktop" and "acceptedByACP" count as accepted before the state turns
        // terminal.
        if (state in setOf("acceptedByDesktop", "acceptedByACP", "completed")) {
            return Outcome.ACCEPTED
        }
        if (state == "failedBeforeHandoff") return Outcome.FAILED
        return Outcome.KEEP_WAITING
    }

    /**
     * This checks the same three states as the accepted set in `outcome`, but it ignores the code.
     * A completed CLI refusal therefore still confirms the handoff while `outcome` reports FAILED.
     */
    fun confirmsHandoff(state: String?): Boolean {
        return state == "acceptedByDesktop" || state == "acceptedByACP" || state == "completed"
    }

    /**
     * FAILED and KEEP_WAITING both leave the composer text in place, so the user can retry or keep
     * waiting.
     */
    fun clearsComposer(outcome: Outcome): Boolean = outcome == Outcome.ACCEPTED

    /**
     * Resolution runs in three steps. A known code wins first. Next, text that looks machine-made
     * is replaced by a generic "not sent" sentence. Otherwise the raw text is shown unchanged. For
     * example, "HTTP 502" gets the generic sentence and "Server busy" is shown as is. An empty
     * string matches no row and no machine pattern, so it comes back empty.
     */
    fun failureDetail(raw: String, isZh: Boolean): String {
        knownDetail(raw, isZh)?.let { return it }
        return if (isMachineText(raw)) {
            if (isZh) "原消息尚未发送。请重试。" else "The message was not sent. Retry."
        } else {
            raw
        }
    }

    // The first row whose code occurs in the text wins, so the generic prefixes come last.
    fun knownDetail(raw: String, isZh: Boolean): String? {
        // Each row pairs a code fragment with a (Chinese, English) sentence pair. The fragment
        // only has to appear somewhere in the raw text, so a code embedded in a JSON body still
        // matches. "cursor_context_source_changed" hits its own row before the broader
        // "cursor_context_" row, which catches the other context codes.
        val rows = listOf(
            "cursor_prompt_login_required" to (
                "电脑上的 Cursor 登录已失效，这条消息没有完成。在电脑上重新登录 Cursor（终端运行 cursor-agent login）后重试。" to
                "Cursor's sign-in on this computer has expired, so this message did not finish. Sign in again there (run cursor-agent login), then retry."
            ),
            "cursor_prompt_rate_limited" to (
                "Cursor 提示请求太频繁，这条消息没有完成。稍等一会儿再重试。" to
                "Cursor is rate-limiting requests, so this message did not finish. Wait a moment, then retry."
            ),
            "cursor_prompt_usage_limit" to (
                "Cursor 账号的额度已用完，这条消息没有完成。在 Cursor 里查看额度或升级套餐后重试。" to
                "Your Cursor plan has run out of usage, so this message did not finish. Check your usage or plan in Cursor, then retry."
            ),
            "cursor_prompt_model_unavailable" to (
                "当前选择的模型在 Cursor 里不可用，这条消息没有完成。换一个模型后重试。" to
                "The selected model is not available in Cursor, so this message did not finish. Pick another model, then retry."
            ),
            "cursor_prompt_engine_error" to (
                "Cursor 返回了错误，这条消息没有完成。可以重试；一直出现的话，请在电脑上打开 Cursor 查看。" to
                "Cursor returned an error, so this message did not finish. Retry; if it keeps happening, check Cursor on the computer."
            ),
            "cursor_continuation_preparation_failed" to (
                "未能准备 CLI 续聊，请重试。" to
                "Could not prepare the CLI continuation. Try again."
            ),
            "cursor_source_settings_unsupported" to (
                "CLI 暂不支持原会话的完整配置，尚未开始续聊。" to
                "The CLI does not support all of the source settings. Continuation has not started."
            ),
            "cursor_source_settings_unavailable" to (
                "未能读取原会话的模型设置，请稍后重试续聊。" to
                "The source model settings could not be read. Try continuing again."
            ),
            "cursor_source_settings_not_applied" to (
                "CLI 未能保留原会话的完整设置，请重试续聊。" to
                "The CLI could not preserve all source settings. Try continuing again."
            ),
            "cursor_model_selection_unsupported" to (
                "CLI 未能应用原会话设置，请重试续聊。" to
                "The CLI could not apply the source settings. Try continuing again."
            ),
            "cursor_continuation_not_ready" to (
                "CLI 仍在准备，请稍后重试续聊。" to
                "The CLI is still preparing. Try continuing again shortly."
            ),
            "cursor_capability_revision_stale" to (
                "会话能力已更新。原消息尚未发送，请发送一条新消息继续。" to
                "The session capabilities changed. The original message was not sent; send a new message to continue."
            ),
            "cursor_delivery_not_found" to (
                "这条消息没有送到电脑，尚未发送。请重试。" to
                "This message did not reach the computer and was not sent. Retry."
            ),
            "cursor_waiting_for_network" to (
                "网络问题 · 正在重试" to
                "Network problem · Retrying"
            ),
            NETWORK_UNAVAILABLE to (
                "网络不可用，原消息尚未发送。请重试。" to
                "Network unavailable. The message was not sent; retry."
            ),
            "cursor_not_sent" to (
                "这条消息尚未发送。请重试。" to
                "This message was not sent. Retry."
            ),
            "cursor_attachment_limit" to (
                "附件超过 5 个，这条消息尚未发送。请删除后分开发送。" to
                "More than 5 attachments. The message was not sent; delete it and send them separately."
            ),
            "cursor_login_required" to (
                "电脑上的 Cursor 还没登录，原消息尚未发送。在电脑上登录 Cursor 后重试。" to
                "Cursor is not signed in on this computer. The message was not sent; sign in to Cursor there, then retry."
            ),
            "cursor_acp_not_ready" to (
                "电脑上的 Cursor 暂时不可用，正在自动恢复。原消息尚未发送，请稍后重试。" to
                "Cursor on this computer is temporarily unavailable and recovering. The message was not sent; retry in a moment."
            ),
            "cursor_mac_offline" to (
                "电脑不在线，原消息尚未发送。电脑上线后重试。" to
                "This computer is offline. The message was not sent; retry when it is back online."
            ),
            "cursor_bridge_upgrade_required" to (
                "请更新这台电脑上的 Quanemex，然后重试原消息。" to
                "Update Quanemex on this computer, then retry the original message."
            ),
            "cursor_legacy_binding_unverified" to (
                "旧续接关系待恢复，未重复发送。" to
                "The previous continuation needs recovery; the message has not been sent again."
            ),
            "cursor_context_scope_required" to (
                "来源历史过长，尚未续接。请新建会话并明确提供需要的上下文。" to
                "The source history is too long to continue. Start a new session and provide the context you need."
            ),
            "cursor_context_attachment_unavailable" to (
                "原文里的图片现在读不到，这句话还没发出去。" to
                "A source image could not be read. The message has not been sent."
            ),
            "cursor_context_source_changed" to (
                "原会话仍在变化，尚未发送。请等待原会话稳定后重试。" to
                "The source chat changed while preparing context. The message has not been sent; retry after it settles."
            ),
            "cursor_context_" to (
                "来源历史未能完整读取，尚未发送。请稍后重试。" to
                "The source history could not be read completely. The message has not been sent; try again later."
            ),
            "cursor_prompt_preparation_failed" to (
                "电脑没能准备好这条消息，原消息尚未发送。请重试。" to
                "The computer could not prepare this message. It was not sent; try again."
            ),
            "cursor_prompt_rejected" to (
                "电脑上的 Cursor 拒绝接收这条消息，原消息尚未发送。请重试。" to
                "Cursor on the computer refused this message. It was not sent; try again."
            ),
            "cursor_binding_conflict" to (
                "这个会话已绑定到另一个 CLI 会话，原消息尚未发送。请刷新会话后重试。" to
                "This chat is bound to a different CLI session. The message was not sent; refresh and retry."
            ),
            "cursor_binding_unavailable" to (
                "暂时找不到这个会话对应的 CLI 会话，原消息尚未发送。请稍后重试。" to
                "The CLI session for this chat is not available right now. The message was not sent; retry shortly."
            ),
            "cursor_continuation_context_already_claimed" to (
                "这次续聊已经在处理中，没有重复发送。" to
                "This continuation is already being handled. The message was not sent again."
            ),
            "cursor_continuation_source_invalid" to (
                "原会话信息不完整，无法续聊，原消息尚未发送。请重新打开原会话后再试。" to
                "The source chat details are incomplete, so it cannot be continued. The message was not sent; reopen the source chat and try again."
            ),
            "cursor_cwd_invalid" to (
                "这个会话的项目文件夹在电脑上不可用，原消息尚未发送。请检查文件夹是否还在。" to
                "This chat's project folder is not available on the computer. The message was not sent; check that the folder still exists."
            ),
            "cursor_session_workspace_unavailable" to (
                "这个会话的项目文件夹在电脑上打不开，原消息尚未发送。请检查文件夹是否还在。" to
                "This chat's project folder cannot be opened on the computer. The message was not sent; check that the folder still exists."
            ),
            "cursor_desktop_runtime_unavailable" to (
                "电脑上的 Cursor 服务暂时不可用，原消息尚未发送。请稍后重试。" to
                "Cursor on the computer is temporarily unavailable. The message was not sent; retry shortly."
            ),
            "cursor_encrypted_media_key_unavailable" to (
                "加密附件的密钥还没准备好，原消息尚未发送。请稍后重试。" to
                "The key for the encrypted attachment is not ready. The message was not sent; retry shortly."
            ),
            "cursor_intent_payload_conflict" to (
                "这条消息与之前同一次发送的内容不一致，没有发送。请重新发送。" to
                "This message does not match the earlier copy of the same send. It was not sent; send it again."
            ),
            "cursor_missing_preparation_not_recoverable" to (
                "续聊准备已失效，原消息尚未发送。请重新点「在 CLI 中继续」。" to
                "The continuation setup expired. The message was not sent; tap Continue in CLI again."
            ),
            "cursor_prepare_invalid" to (
                "续聊请求不完整，原消息尚未发送。请重新点「在 CLI 中继续」。" to
                "The continuation request was incomplete. The message was not sent; tap Continue in CLI again."
            ),
            "cursor_model_unavailable" to (
                "选择的模型在电脑上的 Cursor 里不可用，原消息尚未发送。换一个模型后重试。" to
                "The selected model is not available in Cursor on the computer. The message was not sent; pick another model and retry."
            ),
            "cursor_session_not_found" to (
                "电脑上的 Cursor 找不到这个 CLI 会话，原消息尚未发送。请在会话列表里重新打开，或新建会话。" to
                "Cursor on the computer cannot find this CLI session. The message was not sent; reopen it from the list or start a new chat."
            ),
            "cursor_session_rekey_failed" to (
                "会话加密密钥更新失败，原消息尚未发送。请稍后重试。" to
                "The chat's encryption key could not be updated. The message was not sent; retry shortly."
            ),
            "cursor_source_device_changed" to (
                "目标电脑已切换，原消息尚未发送。请切回原电脑后重试。" to
                "The selected computer changed. The message was not sent; switch back to the original computer to retry."
            ),
            "cursor_operation_account_changed" to (
                "电脑上的账号已切换，原消息尚未发送。请确认账号后重试。" to
                "The account on the computer changed. The message was not sent; check the account and retry."
            ),
            "cursor_operation_store_unavailable" to (
                "电脑上的发送记录暂时无法写入，原消息尚未发送。请稍后重试。" to
                "The computer could not record this send. The message was not sent; retry shortly."
            ),
            "cursor_operation_writer_active" to (
                "电脑上另一个 Quanemex 进程正在处理这个会话，原消息尚未发送。请稍后重试。" to
                "Another Quanemex process on the computer is handling this chat. The message was not sent; retry shortly."
            ),
            "cursor_operation_" to (
                "电脑上这条消息的发送记录不一致，原消息尚未发送。请重试。" to
                "The computer's record of this send is inconsistent. The message was not sent; try again."
            ),
            "too_many_images" to (
                "一次最多 8 张图片，这条消息还没发出去。" to
                "Up to 8 images per message. The message hasn't been sent."
            ),
            "encrypted_media_unavailable" to (
                "加密图片无法解密，这条消息还没发出去。" to
                "An encrypted image couldn't be decrypted. The message hasn't been sent."
            ),
            "attachment_unavailable" to (
                "图片读取失败，这条消息还没发出去。" to
                "An image couldn't be read. The message hasn't been sent."
            )
        )
        // Matching is case-sensitive and stops at the first row whose fragment the text contains.
        // For `"HTTP 409 {\"code\":\"cursor_binding_conflict\"}"`, the binding-conflict row is
        // picked. `isZh` selects the first (Chinese) sentence, otherwise the second (English). No
        // match yields null, and `failureDetail` then applies its fallback.
        return rows.firstOrNull { raw.contains(it.first) }
            ?.second
            ?.let { if (isZh) it.first else it.second }
    }

    /**
     * Any of four signs marks text as not fit to show: an HTTP status prefix, a brace from a JSON
     * body, an exception class name, or a lowercase snake_case token. For example, "not_sendable"
     * matches the last test. The test is case-sensitive, so lowercase "exception" alone does not
     * count.
     */
    fun isMachineText(raw: String): Boolean {
        return raw.startsWith("HTTP ") ||
            raw.contains('{') ||
            raw.contains("Exception") ||
            raw.contains(Regex("[a-z]+_[a-z_]+"))
    }

    /**
     * This extracts a quoted code first, so an `IOException` whose message carries a quoted code
     * keeps that code rather than becoming `NETWORK_UNAVAILABLE`.
     */
    fun localFailureCode(failure: Throwable): String {
        // A null message becomes the empty string, which then falls through to
        // `L10n.cursorNotSent`.
        val text = failure.message.orEmpty()
        // Only the first quoted match is taken, and the quotes are required. From
        // `{"error":"cursor_mac_offline"}` it returns "cursor_mac_offline", while an unquoted
        // cursor_mac_offline is not picked up here.
        Regex("\"(cursor_[a-z_]+)\"")
            .find(text)
            ?.groupValues
            ?.get(1)
            ?.let { return it }
        // The `is` check also matches `IOException` subclasses.
        if (failure is IOException) return NETWORK_UNAVAILABLE
        // Non-blank text is returned as is, and `failureDetail` can later still map or mask it.
        return text.ifBlank { L10n.cursorNotSent }
    }

    /**
     * Keywords are matched against a lowercased copy, while the `else` branch returns `raw` with
     * its original case. For example, "Handoff Timeout" contains "handoff" and gets a banner.
     * "Server busy" matches no keyword and is returned unchanged.
     */
    fun failureBanner(raw: String, hopGreen: Boolean, isZh: Boolean): String {
        val key = raw.lowercase()
        return when {
            // These are plain substring tests, so any message that merely contains one of these
            // words, such as "unknown", takes the banner path.
            listOf("not_sendable", "inject", "not logged", "handoff", "timeout", "unknown")
                .any(key::contains) ->
                if (hopGreen) {
                    // With `hopGreen` set, the text warns that a green indicator only means
                    // history is listed, not that this window accepted the send.
                    if (isZh) "没写进这条窗口会话。" +
                        "绿灯表示能看历史，不是已经写进黑窗口。"
                    else "Not written into this window thread. Green means history is listed, " +
                        "not that this window accepted the send."
                } else {
                    // Without `hopGreen`, the text instead blames the bridge or agent process for
                    // not being ready.
                    if (isZh) "没写进这条 Cursor 会话。" +
                        "Mac 桥或 cursor-agent 还没准备好。"
                    else "Not written into this Cursor thread. The Mac bridge or cursor-agent " +
                        "is not ready."
                }
            else -> raw
        }
    }
}
