/*
 * Lists the managed agent engines and derives each engine's channel prefix, paper directory and
 * message type names from its wire string, so OPENCODE gets opencode_request, opencode_result and
 * opencode_event.
 */
package com.belmevo.app.ui.kimi

enum class ManagedAgentEngine(val wire: String, val title: String) {
    KIMI("kimi", "Kimi Code"),
    OPENCODE("opencode", "OpenCode"),
    ANTIGRAVITY("antigravity", "Antigravity");

    val channelPrefix get() = "$wire-channel:"
    val paperDirectory get() = "$wire-paper"
    val requestType get() = "${wire}_request"
    val resultType get() = "${wire}_result"
    val eventType get() = "${wire}_event"
    /**
     * OPENCODE is the only engine without owned ACP, and KIMI is the only engine with KAP.
     */
    val usesOwnedACP get() = this != OPENCODE
    val supportsKAP get() = this == KIMI
    fun matches(session: String, owner: String, expectedSession: String, expectedOwner: String) =
        session.isNotBlank() && owner.isNotBlank() &&
            session == expectedSession && owner == expectedOwner

    companion object {
        /**
         * An unknown wire value returns null.
         */
        fun parse(value: String) = entries.singleOrNull { it.wire == value }
    }
}
