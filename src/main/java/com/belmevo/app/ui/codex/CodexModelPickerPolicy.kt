package com.belmevo.app.ui.codex

import java.util.LinkedHashSet

/**
 * Codex model/effort presentation helpers.
 */
object CodexModelPickerPolicy {
    /** Efforts listed in the catalog for a model, in catalog order, without duplicates. */
    fun availableEfforts(modelId: String?, catalog: List<Pair<String, String>>): List<String> {
        if (modelId == null) return emptyList()
        return catalog
            .filter { (model, _) -> model == modelId }
            .map { (_, effort) -> effort }
            .filter { it.isNotEmpty() }
            .toCollection(LinkedHashSet())
            .toList()
    }

    /**
     * If [effort] is null/not available, fall back to the last allowed tier;
     * an empty [allowed] list keeps [effort].
     */
    fun clampEffort(effort: String?, allowed: List<String>): String? {
        if (allowed.isEmpty()) return effort
        // For example, allowed [low, high] with effort medium gives high.
        return if (effort != null && effort in allowed) effort else allowed.last()
    }

    /**
     * For example, "GPT-5.5-mini" becomes "5.5 mini".
     */
    fun modelShortLabel(label: String): String = label.trim()
        .replace("GPT-", "")
        .replace("gpt-", "")
        .replace("-", " ")

    /**
     * Short display name for the stored model, or for [fallbackModelId] when
     * none is stored; "—" when neither is known.
     */
    fun selectedModelDisplayLabel(
        storedModelId: String?,
        catalog: List<Pair<String, String>>,
        fallbackModelId: String? = null,
    ): String {
        val stored = storedModelId?.trim() ?: ""
        // A blank stored id counts as unset, so the fallback is used.
        val id = stored.ifEmpty { fallbackModelId?.trim() ?: "" }
        if (id.isEmpty()) return "—"
        val match = catalog.firstOrNull { it.first == id }
        // A label that shortens to nothing, such as "GPT-", still shows "—".
        return modelShortLabel(match?.second ?: id).ifEmpty { "—" }
    }

    /** "5.5 High" / "⚡ 5.5 High" */
    fun chipText(
        modelLabel: String,
        effort: String?,
        serviceTier: String?,
        zh: Boolean,
    ): String {
        val name = modelShortLabel(modelLabel)
        val text = "$name ${effortLabel(effort, zh)}"
        return if (isFast(serviceTier)) "\u26a1\ufe0e $text" else text
    }

    fun effortLabel(effort: String?, zh: Boolean): String = when (effort) {
        null -> if (zh) "默认" else "Default"
        "minimal" -> if (zh) "最小" else "Minimal"
        "low" -> if (zh) "轻度" else "Low"
        "medium" -> if (zh) "中" else "Medium"
        "high" -> if (zh) "高" else "High"
        "xhigh" -> if (zh) "极高" else "Extra high"
        "max" -> if (zh) "最大" else "Max"
        "ultra" -> if (zh) "至强" else "Ultra"
        else -> effort.replaceFirstChar { it.uppercase() }
    }

    fun isFast(id: String?): Boolean = id == "priority"

    /**
     * A null or "default" tier shows as Standard; any other tier shows its raw id.
     */
    fun speedLabel(id: String?, zh: Boolean): String = when (id) {
        "priority" -> if (zh) "快速" else "Fast"
        "default", null -> if (zh) "标准" else "Standard"
        else -> id
    }
}
