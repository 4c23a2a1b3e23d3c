/*
 * Sorts a failed attempt to open a session by its error code and delivery status, and gives each
 * kind a localized message for the user. isConfirmedRejection is true only for kinds where the
 * other side reported the request as rejected. In the other cases the open may or may not have
 * taken effect, and the messages ask the user to check or refresh.
 */
package com.belmevo.app.ui.pi

internal enum class PiOpenFailure(val isConfirmedRejection: Boolean) {
    CAPACITY(true),
    OWNER_CHANGED(true),
    NOT_DISPATCHED(true),
    OWNER_CHANGED_UNCONFIRMED(false),
    PREVIOUS_WRITER_UNKNOWN(false),
    UNCONFIRMED(false);

    val message: String get() = when (this) {
        CAPACITY -> copy("电脑上的 Pi 执行实例已满，未能打开。请到会话列表查找后再打开。", "Pi is at capacity on your computer. Check Sessions before trying to open it again.")
        OWNER_CHANGED -> copy("Pi 执行实例已更换，请刷新并重新打开会话。", "The Pi execution instance changed. Refresh and reopen the session.")
        NOT_DISPATCHED -> copy("打开请求未发送，请刷新后重试。", "The open request was not sent. Refresh and try again.")
        OWNER_CHANGED_UNCONFIRMED -> copy("Pi 执行实例已更换，上次打开结果未确认。请先检查会话列表。", "The Pi execution instance changed. The previous attempt is unconfirmed. Check Sessions.")
        PREVIOUS_WRITER_UNKNOWN -> copy("电脑上还有一个 Pi 进程在使用这场会话，它退出后就能继续。请稍后再打开。", "Another Pi process on the computer is still using this conversation. Open it again once that process has exited.")
        UNCONFIRMED -> copy("打开结果未确认，请刷新核实。", "Opening is unconfirmed. Refresh to check the result.")
    }

    companion object {
        /**
         * Owner and capacity codes count as confirmed only when delivery is exactly "rejected".
         * For example, "pi_owner_capacity" with delivery null gives UNCONFIRMED. A null or unknown
         * code always gives UNCONFIRMED, and a previous-writer code ignores delivery.
         */
        fun from(code: String? = null, delivery: String? = null): PiOpenFailure = when (code) {
            null -> UNCONFIRMED
            "pi_owner_mismatch", "pi_session_epoch_mismatch" -> if (delivery == "rejected") OWNER_CHANGED else OWNER_CHANGED_UNCONFIRMED
            "pi_request_capacity", "pi_bridge_offline" -> if (delivery == "rejected") NOT_DISPATCHED else UNCONFIRMED
            "pi_owner_capacity" -> if (delivery == "rejected") CAPACITY else UNCONFIRMED
            "pi_previous_writer_unknown" -> PREVIOUS_WRITER_UNKNOWN
            else -> UNCONFIRMED
        }
    }
}
