/*
 * Turns a model listing into CursorOfficialModel entries, taking either text lines shaped "id -
 * label" or JSON rows with id and label fields. describe splits each id into a family, an optional
 * effort suffix and a fast flag. families groups the entries by family in first-seen order, and
 * composeId, clamp and filterFamilies work on those groups to resolve a user's choice. chipText
 * and cardLabel build display text. phase and catalogCopy turn the fetch state into a status
 * message, and keepLastCatalog keeps the old list when a fetch returns nothing.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONArray

object CursorModelCatalogPolicy {
    /**
     * Ordered from weakest to strongest, so family effort lists follow this order and clamp's
     * fallback picks the strongest.
     */
    val efforts = listOf("none", "low", "medium", "high", "xhigh", "max")
    private val labelSuffixes = listOf(
        " (current, default)", " (NO ZDR)", " Fast",
        " Extra High", " Thinking", " 1M", " None", " Low", " Medium", " High", " Max",
    )

    fun parse(stdout: String): List<CursorOfficialModel> =
        stdout.lineSequence().mapNotNull(::parseLine).distinctBy { it.id }.toList()

    fun parseRows(rows: JSONArray): List<CursorOfficialModel> =
        (0 until rows.length()).mapNotNull { index ->
            val row = rows.optJSONObject(index) ?: return@mapNotNull null
            val id = row.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val label = row.optString("label").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            describe(id, label)
        }

    fun families(models: List<CursorOfficialModel>): List<CursorModelFamily> {
        val order = models.map { it.familyId }.distinct()
        val byFamily = models.groupBy { it.familyId }
        return order.map { id ->
            val members = byFamily[id].orEmpty()
            val first = members.firstOrNull()
            CursorModelFamily(
                familyId = id,
                familyLabel = first?.familyLabel ?: id,
                efforts = efforts.filter { effort -> members.any { it.effort == effort } },
                supportsFast = members.any { it.fast },
                variants = members,
            )
        }
    }

    fun composeId(
        familyId: String,
        effort: String?,
        fast: Boolean,
        models: List<CursorOfficialModel>,
    ): String? {
        // Returns null for an unknown family. Otherwise it tries an exact effort and fast match,
        // then the same effort at any speed, then the family's first variant. For example, with
        // only "x-low-fast" present, a request for low and not fast returns "x-low-fast".
        val family = families(models).firstOrNull { it.familyId == familyId } ?: return null
        return family.variants.firstOrNull { it.effort == effort && it.fast == fast }?.id
            ?: family.variants.firstOrNull { it.effort == effort }?.id
            ?: family.variants.firstOrNull()?.id
    }

    fun chipText(
        effort: String?,
        fast: Boolean,
        familyId: String? = null,
    ): String {
        if (familyId == "auto") return "Auto"
        val effortLabel = effortChipLabel(effort)
        return when {
            // For example, effort "xhigh" with fast gives "Extra High Fast".
            effortLabel != null && fast -> "$effortLabel Fast"
            fast -> "Fast"
            effortLabel != null -> effortLabel
            else -> "Auto"
        }
    }

    fun cardLabel(
        familyLabel: String,
        effort: String?,
        fast: Boolean,
        familyId: String,
    ): String {
        if (familyId == "auto") return "Auto"
        val chip = chipText(effort, fast, familyId)
        // For example, family label "GPT-5" with chip "High" gives "GPT-5 · High".
        return if (chip.isEmpty() || chip == familyLabel) familyLabel else "$familyLabel · $chip"
    }

    fun phase(
        models: List<CursorOfficialModel>,
        fetching: Boolean,
        fetchFailed: Boolean,
    ): CursorModelCatalogPhase = when {
        // A non-empty list always wins, even during a refetch or after a failure.
        models.isNotEmpty() -> CursorModelCatalogPhase.READY
        // EMPTY is shown only after a failed fetch with no fetch still running. Every other case
        // shows LOADING.
        fetchFailed && !fetching -> CursorModelCatalogPhase.EMPTY
        else -> CursorModelCatalogPhase.LOADING
    }

    fun catalogCopy(phase: CursorModelCatalogPhase, isZh: Boolean): String = when (phase) {
        CursorModelCatalogPhase.LOADING -> if (isZh) "正在读取 Cursor 模型" else "Loading Cursor models"
        CursorModelCatalogPhase.EMPTY -> if (isZh) "无法读取 Cursor 模型" else "Couldn't load Cursor models"
        CursorModelCatalogPhase.READY -> ""
    }

    fun filterFamilies(
        families: List<CursorModelFamily>,
        query: String,
    ): List<CursorModelFamily> {
        // Matching is a case-insensitive substring test on the label or the id. A blank query
        // returns the list unchanged.
        val needle = query.trim().lowercase()
        if (needle.isEmpty()) return families
        return families.filter {
            it.familyLabel.lowercase().contains(needle) || it.familyId.lowercase().contains(needle)
        }
    }

    fun clamp(
        family: CursorModelFamily,
        effort: String?,
        fast: Boolean,
    ): CursorModelClamp = CursorModelClamp(
        effort = effort?.takeIf { it in family.efforts } ?: family.efforts.lastOrNull(),
        fast = family.supportsFast && fast,
    )

    fun keepLastCatalog(
        current: List<CursorOfficialModel>,
        incoming: List<CursorOfficialModel>,
    ): List<CursorOfficialModel> = if (incoming.isNotEmpty()) incoming else current

    /**
     * Unknown efforts map to null, so chipText treats them as having no effort.
     */
    fun effortChipLabel(effort: String?): String? = when (effort) {
        "none" -> "None"
        "low" -> "Low"
        "medium" -> "Medium"
        "high" -> "High"
        "xhigh" -> "Extra High"
        "max" -> "Max"
        else -> null
    }

    fun describe(id: String, label: String): CursorOfficialModel {
        // The "-fast" suffix is removed before the effort suffix. For example, "gpt-5-xhigh-fast"
        // gives fast true, effort "xhigh" and family "gpt-5".
        val fast = id.endsWith("-fast")
        var body = if (fast) id.dropLast("-fast".length) else id
        var effort: String? = null
        for (candidate in efforts.sortedByDescending { it.length }) {
            val suffix = "-$candidate"
            if (body.endsWith(suffix)) {
                effort = candidate
                body = body.dropLast(suffix.length)
                break
            }
        }
        return CursorOfficialModel(
            id = id,
            label = label,
            familyId = body,
            familyLabel = familyLabel(label),
            effort = effort,
            fast = fast,
        )
    }

    private fun familyLabel(label: String): String {
        var out = label.trim()
        var changed = true
        // Repeats until no suffix matches, so stacked suffixes all come off. For example, "GPT-5
        // High Fast" becomes "GPT-5". The length check keeps a label that is exactly a suffix.
        while (changed) {
            changed = false
            for (suffix in labelSuffixes) {
                if (out.endsWith(suffix, ignoreCase = true) && out.length > suffix.length) {
                    out = out.dropLast(suffix.length).trim()
                    changed = true
                }
            }
        }
        return out
    }

    private fun parseLine(line: String): CursorOfficialModel? {
        val trimmed = line.trim()
        // Blank lines and the header and tip lines are skipped.
        if (trimmed.isEmpty() || trimmed.startsWith("Available") || trimmed.startsWith("Tip:")) return null
        // Splits at the first " - ", so "gpt-5-high - GPT-5 High" gives id "gpt-5-high". A
        // separator at the very start, or no separator, rejects the line.
        val dash = trimmed.indexOf(" - ")
        if (dash <= 0) return null
        val id = trimmed.substring(0, dash).trim()
        val label = trimmed.substring(dash + 3).trim()
        if (id.isEmpty() || label.isEmpty()) return null
        return describe(id, label)
    }
}
