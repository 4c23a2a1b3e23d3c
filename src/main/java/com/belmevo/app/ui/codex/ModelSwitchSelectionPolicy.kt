/*
 * Decides which options in a model switch list count as current, which option a model-level pick
 * resolves to, and whether a selected service tier carries over to a chosen option.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.EngineModelOption

internal object ModelSwitchSelectionPolicy {
    fun effectiveCurrentId(
        engine: String,
        selectedModelId: String?,
        draft: Boolean = true
    ): String? {
        selectedModelId?.takeIf { it.isNotEmpty() }?.let { return it }
        // A cc draft without a selection counts as "default"; for example, engine "cc", a null id
        // and draft true give "default".
        return if (engine == "cc" && draft) "default" else null
    }

    fun isCurrent(
        option: EngineModelOption,
        engine: String,
        modelDrill: Boolean,
        selectedModelId: String?,
        selectedEffort: String?,
        currentModelDisplay: String?,
        draft: Boolean = true
    ): Boolean {
        // Codex in model drill matches on model alone and ignores effort.
        if (engine == "codex" && modelDrill) return option.model == selectedModelId
        val current = effectiveCurrentId(engine, selectedModelId, draft)
        // An option without effort matches by model, while one with effort must also match the
        // selected effort.
        if (current != null &&
            (option.effort == null && option.model == current ||
                option.model == current && option.effort == selectedEffort)
        ) return true
        // Outside codex drafts, fall back to the displayed name: an exact label, or a contained
        // label for options without effort.
        return engine != "codex" && draft && !currentModelDisplay.isNullOrEmpty() && (
            currentModelDisplay == option.label ||
                option.effort == null && currentModelDisplay.contains(option.label)
            )
    }

    fun chooseForModelDrill(
        option: EngineModelOption,
        options: List<EngineModelOption>,
        selectedEffort: String?
    ): EngineModelOption {
        val efforts = options.filter { it.model == option.model }
            .mapNotNull { it.effort }
        // Clamp the selected effort to those offered for this model, then return the option with
        // that pair, or the given option if there is none.
        val effort = CodexModelPickerPolicy.clampEffort(
            selectedEffort,
            efforts
        )
        return options.firstOrNull {
            it.model == option.model && it.effort == effort
        } ?: option
    }

    /**
     * The tier is kept only if the option lists a service tier with that id; otherwise it is
     * dropped.
     */
    fun keptTier(option: EngineModelOption, selectedTier: String?): String? {
        if (selectedTier == null) return null
        return if (option.serviceTiers.orEmpty().any { it.id == selectedTier }) {
            selectedTier
        } else {
            null
        }
    }
}
