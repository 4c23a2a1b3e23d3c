/*
 * Merges receipt states so that an unknown incoming state keeps the previous one, completed and
 * rejected are final, and later states never fall back to earlier ones.
 */
package com.belmevo.app.ui.dsh

object DshReceipt {
    fun merge(previous: String?, incoming: String): String {
        if (incoming !in DshRecoveryPolicy.states) return previous ?: "unconfirmed"
        if (previous in setOf("completed", "rejected")) return previous!!
        if (previous == "handedOff" && incoming in setOf("queued", "dispatching", "unconfirmed")) return previous
        if (previous == "dispatching" && incoming == "queued") return previous
        return incoming
    }
}
