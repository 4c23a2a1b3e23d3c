/*
 * Maps each send failure to a fixed string code that fromCode can turn back into the entry.
 */
package com.belmevo.app.ui.chat

/** 发送失败的原因及其代码。 */
enum class QuanemexSendFailure(val code: String) {
    UPLOAD_FAILED("upload_failed"),
    ATTACHMENT_TOO_LARGE("attachment_too_large"),
    ATTACHMENT_UNSUPPORTED("attachment_unsupported"),
    NOT_AUTHORIZED("not_authorized"),
    ATTACHMENT_MISSING("attachment_missing"),
    NO_RECEIPT("no_receipt"),
    QUEUE_EXPIRED("queue_expired"),
    SERVER_REFUSED("server_refused"),
    COMPUTER_OFFLINE("computer_offline"),
    TARGET_CHANGED("target_changed");

    companion object {
        /**
         * Exact, case-sensitive match in declaration order; a null or unknown code gives null.
         */
        fun fromCode(code: String?) = entries.firstOrNull { it.code == code }
    }
}
