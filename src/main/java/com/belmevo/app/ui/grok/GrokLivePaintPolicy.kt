package com.belmevo.app.ui.grok

/**
 * Pure live-paint policy: merge / gate logic for streaming updates.
 */
object GrokLivePaintPolicy {
    /**
     * Merge a streaming tool-call update into the displayed text, honouring the
     * incoming [mode]:
     *  - "header"          -> [incoming] followed by the existing body, if any.
     *  - "body" + edit diff -> append [incoming] unless [existing] already ends with it.
     *  - "body" + other    -> existing first line (or "Tool") + "\n" + [incoming].
     *  - "none"            -> keep the existing text unchanged.
     *  - else (no hint)    -> [incoming] when non-empty, otherwise [existing].
     */
    fun toolUpdateText(existing: String, incoming: String, mode: String?): String {
        // limit = 2 splits only at the first newline, so the header is lines[0] and the whole body
        // is lines[1]. Example: "Edit a\n+1  x\n-2  y" gives ["Edit a", "+1  x\n-2  y"].
        val lines = existing.split("\n", limit = 2)
        return when (mode) {
            "header" -> incoming + (if (lines.size > 1) "\n" + lines[1] else "")

            "body" -> {
                val isEditHeader = existing.startsWith("Edit ")
                // An "Edit " header whose body holds `+N  ` / `-N  ` diff lines is a live edit diff.
                val bodyIsLiveEditDiff = isEditHeader && lines.size > 1 &&
                        Regex("""(?m)^[+-]\d+  """).containsMatchIn(lines[1])
                // Only the tail is compared, so a chunk equal to the end of the text is not
                // appended again.
                if (isEditHeader && bodyIsLiveEditDiff) {
                    // Verbatim repeat => keep the existing text.
                    if (existing.endsWith(incoming)) existing else "$existing\n$incoming"
                } else {
                    // A non-diff body update replaces the whole body and keeps only the header. An
                    // empty first line gets the header "Tool".
                    val header = lines.firstOrNull().orEmpty().ifEmpty { "Tool" }
                    "$header\n$incoming"
                }
            }

            // No body change: leave the existing text intact.
            "none" -> existing

            // Unknown / missing hint: full replace, falling back to the existing text.
            else -> incoming.ifEmpty { existing }
        }
    }

    /**
     * Whether an incoming chunk should append to the trailing transcript row:
     * only same-kind "thought" or "text" chunks do.
     */
    fun appendsToLast(lastKind: String?, incomingKind: String): Boolean =
        lastKind == incomingKind && (incomingKind == "thought" || incomingKind == "text")
}
