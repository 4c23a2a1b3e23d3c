/*
 * Keeps older messages loaded for one session ahead of the live context, along with the cursor for
 * fetching the next older page. When a new live context arrives, onContext either extends the
 * history or resets it for the target session. onPage puts each fetched page in front of what is
 * already held. encode and decode store the state in a JSON object and read it back.
 */
package com.belmevo.app.ui.pi

import org.json.JSONArray
import org.json.JSONObject

data class PiEarlierHistory(
    val ref: PiSessionRef? = null,
    val messages: List<JSONObject> = emptyList(),
    val cursor: String? = null,
    val earliestEntry: String? = null,
    val failed: Boolean = false
) {
    /**
     * Loading is possible only for the same session and while a cursor remains, so a null
     * nextBefore from onPage ends paging.
     */
    fun canLoad(current: PiSessionRef?): Boolean = current != null && ref == current && cursor != null
    /**
     * With no stored session this returns nothing, but a null current session still gets the
     * stored messages.
     */
    fun messagesFor(current: PiSessionRef?): List<JSONObject> =
        if (ref == null || current != null && current != ref) emptyList() else messages

    fun onContext(
        target: PiSessionRef,
        previousContext: List<JSONObject>,
        incoming: List<JSONObject>
    ): PiEarlierHistory {
        val first = incoming.firstOrNull()?.optString("entryId")?.takeIf(String::isNotBlank)
        // Do not clear the loaded history when the same page is resent.
        if (ref == target && first == earliestEntry) return this
        // This looks up where the new context's first entry sat in the previous context, which
        // tells how much of the old context has dropped off the front.
        val previousIndex = if (ref == target && first != null) {
            previousContext.indexOfFirst { it.optString("entryId") == first }
        } else -1
        // Example: the previous context is [a, b, c] and the new one starts at c, so a and b are
        // added after the older messages, earliestEntry becomes c, and the cursor stays the same.
        return if (previousIndex >= 0) {
            val before = previousContext.take(previousIndex).filter { it.optString("entryId").isNotBlank() }
            copy(messages = messages + before, earliestEntry = first, failed = false)
        } else PiEarlierHistory(ref = target, cursor = first, earliestEntry = first)
    }

    fun onPage(page: PiEarlierPage): PiEarlierHistory =
        copy(messages = page.messages + messages, cursor = page.nextBefore, failed = false)

    fun encode(into: JSONObject): JSONObject = into
        .put("earlierMessages", JSONArray(messages))
        .put("earlierCursor", cursor ?: JSONObject.NULL)
        .put("earliestNativeEntry", earliestEntry ?: JSONObject.NULL)

    companion object {
        // The failed flag is not restored, and a cursor or entry that is not a string decodes as
        // null.
        fun decode(paper: JSONObject, ref: PiSessionRef) = PiEarlierHistory(
            ref = ref,
            messages = paper.optJSONArray("earlierMessages")?.objects().orEmpty(),
            cursor = paper.opt("earlierCursor") as? String,
            earliestEntry = paper.opt("earliestNativeEntry") as? String
        )
    }
}
