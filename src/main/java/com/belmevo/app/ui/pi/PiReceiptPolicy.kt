package com.belmevo.app.ui.pi

/**
 * Merges receipt states.
 * - completed and rejected are final
 * - an unknown incoming state keeps the previous one, or becomes unconfirmed
 */
internal object PiReceiptPolicy {

    fun merge(previous: String?, incoming: String): String {
        // An unrecognized incoming state keeps the previous one, or gives "unconfirmed" when there
        // is none.
        if (incoming !in setOf("queued", "dispatching", "completed", "rejected", "unconfirmed"))
            return previous ?: "unconfirmed"

        return when (previous) {
            "completed", "rejected" -> requireNotNull(previous)
            "dispatching" -> if (incoming == "queued" || incoming == "unconfirmed") previous else incoming
            "queued" -> if (incoming == "unconfirmed") previous else incoming
            else -> incoming
        }
    }
}
