package com.belmevo.app.websocket

import com.belmevo.app.util.L10n

/** Maps the server's hosted-AI balance codes to one deliberate user line instead of
 *  echoing an English server sentence. Any other chat error stays as-is. */
internal fun hostedUsageErrorMessage(msg: String, code: String): String =
    when {
        // Matches on the code or on message text, so either signal is enough; substring checks are
        // case-sensitive.
        code == "USAGE_LIMIT_REACHED" ||
            msg.contains("used up") ||
            msg.contains("usage_limit_reached") ||
            msg.contains("Monthly AI budget") ||
            msg.contains("budget_exceeded") -> L10n.chatMonthlyUsageUsedUp
        else -> msg
    }
