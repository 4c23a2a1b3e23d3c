package com.belmevo.app.ui.computer

import org.json.JSONObject

/**
 * Parses a message link into a Room card payload.
 *
 * Version-gated: a payload with a `v` other than 1 or an unknown `kind` yields null.
 */
object ComputerLinkPayloads {
    fun decode(linkJson: String?): ComputerLinkPayload? {
        linkJson ?: return null
        // Malformed JSON yields null instead of throwing.
        val j = runCatching { JSONObject(linkJson) }.getOrNull() ?: return null
        // A missing, null or non-numeric v also rejects the payload.
        if (j.int("v") != 1) return null
        return when (j.str("kind")) {
            "observe" -> ComputerObservation.parse(j.optJSONObject("observation"))?.let(ComputerLinkPayload::Observe)
            "delegate" -> {
                // A missing or invalid id rejects the whole delegate payload.
                val linkTaskId = j.str("linkTaskId")?.takeIf { LinkTaskView.isValidId(it) } ?: return null
                // Accept an embedded task only when it names the same link task.
                val embedded = LinkTaskView.parse(j.optJSONObject("task"))
                    ?.takeIf { it.linkTaskId == linkTaskId }
                // An explicit targetName wins; otherwise the embedded task's name, else an empty
                // string.
                ComputerLinkPayload.Delegate(
                    linkTaskId = linkTaskId,
                    targetName = j.str("targetName") ?: embedded?.targetName.orEmpty(),
                    task = embedded,
                )
            }
            else -> null
        }
    }
}
