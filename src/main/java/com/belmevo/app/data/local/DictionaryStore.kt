/*
 * Keeps a user dictionary of words and per-word aliases in a private SharedPreferences file, and
 * mirrors both into StateFlows for observers. Each mutation first replaces a flow value, then
 * calls save(), which normalizes the aliases against the current words and writes both as JSON.
 * The same file also holds sync bookkeeping tagged with an account. syncState() ignores that
 * bookkeeping for any other account, and invalidate() wipes the dictionary when the recorded
 * account differs.
 */
package com.belmevo.app.data.local

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class DictionaryStore @Inject constructor(@ApplicationContext context: Context) {

    companion object {
        /**
         * FREE_LIMIT is the fallback sync limit. PRO_LIMIT is the default cap for add calls and
         * the fixed cap in applyRemote.
         */
        const val FREE_LIMIT = 20
        const val PRO_LIMIT = 200
        private const val PREFS = "quanemex_dictionary"
        private const val KEY = "entries"
        private const val ALIASES_KEY = "aliases"
        private const val SYNC_ACCOUNT_KEY = "cloud_account"
        private const val SYNC_MIGRATED_KEY = "cloud_migrated"
        private const val SYNC_VERSION_KEY = "cloud_version"
        private const val SYNC_LIMIT_KEY = "cloud_limit"
    }

    /**
     * With FREE_LIMIT, 20 stored words already count as full.
     */
    fun isFull(limit: Int): Boolean = _words.value.size >= limit

    /**
     * This must stay above _words and _aliases, because their initializers call load() and
     * loadAliases(), which read prefs.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _words = MutableStateFlow(load())
    val words: StateFlow<List<String>> = _words.asStateFlow()

    private val _aliases = MutableStateFlow(loadAliases())
    val aliases: StateFlow<Map<String, List<String>>> = _aliases.asStateFlow()

    // Whisper prompt injection is always enabled — no user toggle needed
    val useWhisperPrompt: StateFlow<Boolean> = MutableStateFlow(true).asStateFlow()

    fun add(word: String, limit: Int = PRO_LIMIT) {
        val trimmed = word.trim()
        if (trimmed.isBlank()) return
        val current = _words.value
        // The duplicate check ignores case, so "Apple" is rejected when "apple" is stored. It runs
        // before the limit check.
        if (current.any { it.equals(trimmed, ignoreCase = true) }) return  // dedupe
        if (current.size >= limit) return  // limit reached
        _words.value = current + trimmed
        save()
    }

    /**
     * Returns added to skipped. For example, with limit 3 and words ["a","b"], the input ["A"," c
     * ","d",""] cleans to ["A","c","d"]. "A" is skipped as a duplicate, "c" is added and "d" is
     * skipped for the limit, giving (1, 2). Blank entries and duplicates within the batch are
     * counted in neither number.
     */
    fun addMultiple(words: List<String>, limit: Int = PRO_LIMIT): Pair<Int, Int> {
        var added = 0
        var skipped = 0
        val cleaned = words.mapNotNull { w ->
            val trimmed = w.trim()
            if (trimmed.isBlank()) null else trimmed
        }.distinctBy { it.lowercase() }

        val current = _words.value.toMutableList()
        for (word in cleaned) {
            if (current.any { it.equals(word, ignoreCase = true) }) {
                skipped++
            } else if (current.size < limit) {
                current.add(word)
                added++
            } else {
                skipped++
            }
        }
        // Nothing is written when no word was added.
        if (added > 0) {
            _words.value = current
            save()
        }
        return added to skipped
    }

    fun delete(word: String) {
        // Matching is exact and case-sensitive. save() then normalizes the aliases against the
        // shortened list.
        _words.value = _words.value.filterNot { it == word }
        save()
    }

    fun addAlias(word: String, alias: String): DictionaryAliases.Rejection? {
        // On rejection the state is left untouched and the reason is returned. Otherwise the
        // trimmed alias is appended and null means success.
        DictionaryAliases.rejection(word, alias, _words.value, _aliases.value)?.let { reason ->
            return reason
        }
        val cur = _aliases.value
        _aliases.value = cur + (word to (cur[word].orEmpty() + alias.trim()))
        save()
        return null
    }

    fun removeAlias(word: String, alias: String) {
        _aliases.value = _aliases.value + (word to _aliases.value[word].orEmpty().filterNot { it == alias })
        save()
    }

    fun clear() {
        _words.value = emptyList()
        _aliases.value = emptyMap()
        // This wipes the whole preferences file, including the sync bookkeeping.
        prefs.edit().clear().apply()
    }

    /** Drops the words and aliases synced for another account than [account], so its prompt is never served. */
    fun invalidate(account: String?) {
        // When no account is recorded, nothing is cleared. A null account clears whenever an owner
        // is recorded.
        val owner = prefs.getString(SYNC_ACCOUNT_KEY, null) ?: return
        if (owner != account) clear()
    }

    fun applyRemote(
        words: List<String>,
        aliases: Map<String, List<String>>? = null,
    ) {
        // For example, [" a","A","","b"] becomes ["a","b"], capped at PRO_LIMIT whatever the sync
        // limit is.
        _words.value = words
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
            .take(PRO_LIMIT)
        // A null map keeps the current aliases, which save() normalizes against the new words.
        aliases?.let { _aliases.value = it }
        save()
    }

    fun setUseWhisperPrompt(use: Boolean) { }

    fun getWhisperPrompt(): String? {
        val list = _words.value
        if (list.isEmpty()) return null
        // For example, ["a","b"] gives "a, b". An empty list gives null rather than an empty
        // prompt.
        return list.joinToString(", ")
    }

    private fun save() {
        _aliases.value = DictionaryAliases.normalize(_aliases.value, _words.value)
        val arr = JSONArray()
        _words.value.forEach { arr.put(it) }
        // apply() commits asynchronously, so a failed disk write is not reported here.
        prefs.edit()
            .putString(KEY, arr.toString())
            .putString(ALIASES_KEY, DictionaryAliases.toJson(_aliases.value).toString())
            .apply()
    }

    fun syncState(account: String): DictionarySyncState {
        // A mismatched or unrecorded account yields the defaults, so one account's version and
        // limit never leak to another.
        if (prefs.getString(SYNC_ACCOUNT_KEY, null) != account) return DictionarySyncState()
        return DictionarySyncState(
            migrated = prefs.getBoolean(SYNC_MIGRATED_KEY, false),
            version = prefs.getInt(SYNC_VERSION_KEY, 0),
            limit = prefs.getInt(SYNC_LIMIT_KEY, FREE_LIMIT).coerceAtLeast(1),
        )
    }

    fun saveSyncState(account: String, state: DictionarySyncState) {
        // Writing the account here is what later lets syncState() and invalidate() recognize the
        // owner.
        prefs.edit()
            .putString(SYNC_ACCOUNT_KEY, account)
            .putBoolean(SYNC_MIGRATED_KEY, state.migrated)
            .putInt(SYNC_VERSION_KEY, state.version)
            .putInt(SYNC_LIMIT_KEY, state.limit)
            .apply()
    }

    fun clearSyncState() {
        prefs.edit()
            .remove(SYNC_ACCOUNT_KEY)
            .remove(SYNC_MIGRATED_KEY)
            .remove(SYNC_VERSION_KEY)
            .remove(SYNC_LIMIT_KEY)
            .apply()
    }

    private fun loadAliases(): Map<String, List<String>> {
        return try {
            val json = prefs.getString(ALIASES_KEY, null) ?: return emptyMap()
            DictionaryAliases.fromJson(JSONObject(json))
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun load(): List<String> {
        return try {
            val json = prefs.getString(KEY, null) ?: return emptyList()
            val arr = JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (_: Exception) {
            // Corrupt JSON gives an empty list instead of failing construction.
            emptyList()
        }
    }
}
