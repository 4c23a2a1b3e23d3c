package com.belmevo.app.ui.grok

/**
 * Classifies how the transcript id list changed between two polls, so the caller
 * can patch only what changed instead of reloading everything.
 */
sealed class GrokTranscriptPatch {
    data object None : GrokTranscriptPatch()
    /** Same count; only the last row changed. */
    data object UpdateLast : GrokTranscriptPatch()
    /** [count] new ids appended at the tail. */
    data class InsertSuffix(val count: Int) : GrokTranscriptPatch()
    /** Prefix mismatch or any other change — needs a full reload. */
    data object Full : GrokTranscriptPatch()

    companion object {
        fun classify(
            oldIds: List<String>,
            newIds: List<String>,
            /** Whether the last row's text grew while the ids stayed the same. */
            lastTextGrew: Boolean,
        ): GrokTranscriptPatch {
            // An empty old list gives nothing to patch against, so any non-empty new list needs a
            // full load.
            if (oldIds.isEmpty()) {
                return if (newIds.isEmpty()) None else Full
            }
            if (oldIds == newIds) {
                return if (lastTextGrew) UpdateLast else None
            }
            // For example, [a,b] to [a,b,c,d] gives InsertSuffix(2). A shrink or a changed prefix
            // falls through.
            if (
                newIds.size > oldIds.size &&
                newIds.take(oldIds.size) == oldIds
            ) {
                return InsertSuffix(newIds.size - oldIds.size)
            }
            // Same size with all but the last id equal means the tail row was swapped, e.g.
            // [a,b,c] to [a,b,d].
            if (
                newIds.size == oldIds.size &&
                newIds.isNotEmpty() &&
                newIds.dropLast(1) == oldIds.dropLast(1)
            ) {
                return UpdateLast
            }
            return Full
        }
    }
}
