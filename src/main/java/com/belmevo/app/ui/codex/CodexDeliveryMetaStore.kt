/*
 * Stores delivery metadata for each account and bubble as a JSON string behind a Backend, under
 * the key "account|bubbleId". get turns the stored string back into Meta and falls back to
 * defaults when the key is missing or the JSON can't be read. update feeds the current Meta to a
 * transform. It then either writes back only the fields that are set or deletes the key. of adapts
 * a SharedPreferences as the Backend, and wipe empties the whole preferences file.
 */
package com.belmevo.app.ui.codex

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Delivery metadata kept per account and bubble.
 *
 * Records are removed when they hold nothing beyond the defaults.
 */
class CodexDeliveryMetaStore(private val backend: Backend) {

    fun get(account: String, bubbleId: String): Meta {
        // A missing key gives the default Meta().
        val raw = backend.get(key(account, bubbleId)) ?: return Meta()
        return runCatching {
            val o = JSONObject(raw)
            // Zero or negative timestamps and a blank reason read back as null, so "waitingSince":
            // 0 counts as absent. Any parse failure makes getOrElse return Meta().
            Meta(
                waitingSinceMs = o.optLong("waitingSince", 0L).takeIf { it > 0L },
                dispatchedAtMs = o.optLong("dispatchedAt", 0L).takeIf { it > 0L },
                failureReason = o.optString("failureReason").takeIf { it.isNotBlank() },
                handOffUnknown = o.optBoolean("handOffUnknown", false),
            )
        }.getOrElse { Meta() }
    }

    fun update(account: String, bubbleId: String, change: (Meta) -> Meta) {
        // The change sees the decoded current value, so clearing every field in it deletes the
        // stored record.
        val updated = change(get(account, bubbleId))
        if (updated == Meta()) {
            backend.remove(key(account, bubbleId))
        } else {
            // Only non-null fields and a true flag are written, so get reads back the same Meta.
            backend.put(key(account, bubbleId), JSONObject().apply {
                updated.waitingSinceMs?.let { put("waitingSince", it) }
                updated.dispatchedAtMs?.let { put("dispatchedAt", it) }
                updated.failureReason?.let { put("failureReason", it) }
                if (updated.handOffUnknown) put("handOffUnknown", true)
            }.toString())
        }
    }

    fun clear(account: String, bubbleId: String) {
        backend.remove(key(account, bubbleId))
    }

    interface Backend {
        fun get(key: String): String?
        fun put(key: String, value: String)
        fun remove(key: String)
    }

    data class Meta(
        val waitingSinceMs: Long? = null,
        val dispatchedAtMs: Long? = null,
        val failureReason: String? = null,
        val handOffUnknown: Boolean = false,
    )

    companion object {
        /** The SharedPreferences file name cleared by [wipe]. */
        const val PREFERENCES = "codex_delivery_meta"

        /** Clears [PREFERENCES]; commits synchronously. */
        fun wipe(context: Context) {
            // commit blocks until the write finishes, unlike the apply calls the backend uses.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit()
        }

        /** Backend over the given SharedPreferences. */
        fun of(prefs: SharedPreferences): CodexDeliveryMetaStore = CodexDeliveryMetaStore(
            object : Backend {
                override fun get(key: String): String? = prefs.getString(key, null)
                // apply shows the change to in-memory reads at once and writes it to disk in the
                // background.
                override fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()
                override fun remove(key: String) = prefs.edit().remove(key).apply()
            },
        )
    }

    /**
     * For example, account "a" and bubble "b" give the key "a|b".
     */
    private fun key(account: String, bubbleId: String) = "$account|$bubbleId"
}
