package com.belmevo.app.ui.components

import com.belmevo.app.data.model.EngineModelInfo
import com.belmevo.app.data.model.EngineModelOption

/**
 * Pure reducers for the engine model state, kept free of Android dependencies.
 *
 *  - [applyModelInfo] — a `model_info` catalog+current updates the state
 *  - [applyModel]     — an engine observation sets the current model and
 *                       records it per session
 *  - [confirmsSwitch] — a receipt proves a sent model switch actually landed
 */
object EngineModelReducer {

    /** Match an engine model string to a picker option. Resolution order:
     *  1. exact case-insensitive id match;
     *  2. first option id (≥4 chars) found inside the raw value;
     *  3. null. null → caller falls back to [prettify]. */
    fun matchOption(raw: String, options: List<EngineModelOption>): EngineModelOption? {
        val key = raw.lowercase()
        // The exact match is tried first, so an id that also occurs inside a longer id still
        // resolves to itself.
        options.firstOrNull { it.model.lowercase() == key }?.let { return it }
        // ≥4-char floor skips short ids that would match inside an unrelated raw string.
        return options.firstOrNull { opt -> opt.model.length >= 4 && key.contains(opt.model.lowercase()) }
    }

    /** Prettify a raw model id for display: drop a bracketed suffix and the lead
     *  token (`claude-`/`cloud-`), then title-case words —
     *  `cloud-opus-4-7`→"Opus 4 7". Returns [raw] when no words remain. */
    fun prettify(raw: String): String {
        var s = raw.substringBefore('[')
        // Both leads are checked in order, so "cloud-claude-haiku" loses both and becomes "Haiku".
        for (lead in listOf("cloud-", "claude-")) {
            if (s.lowercase().startsWith(lead)) s = s.drop(lead.length)
        }
        val words = s.split('-')
            .filter { it.isNotEmpty() }
            .map { w -> if (w.first().isLetter()) w.replaceFirstChar { it.uppercase() } else w }
        // "claude-" leaves no words, so the raw "claude-" is returned.
        return if (words.isEmpty()) raw else words.joinToString(" ")
    }

    /** Set the current model from an engine observation. `sessionId`, when
     *  present, correlates the value with a session in
     *  [EngineModelState.sessionModels]. [now] is injectable for tests. */
    fun applyModel(
        state: EngineModelState,
        model: String,
        effort: String?,
        serviceTier: String?,
        sessionId: String? = null,
        now: Long = System.currentTimeMillis(),
    ): EngineModelState {
        val option = matchOption(model, state.availableModels)
        val label = option?.label ?: prettify(model)
        // The session map keeps the raw engine string; sessionModelId re-resolves it against the
        // catalog later.
        val next = recordSessionModel(state, sessionId, model, effort, now)
        val canonicalModel = option?.model ?: model
        // liveReceipt increments on every observation, even an unchanged model, so any later event
        // counts as a receipt.
        return next.copy(
            currentModel = if (effort != null) "$label $effort" else label,
            currentModelId = canonicalModel,
            currentEffort = effort ?: state.currentEffort,
            currentServiceTier = serviceTier ?: state.currentServiceTier,
            currentModelIsLive = true,
            liveReceipt = state.liveReceipt + 1,
        )
    }

    /** Upper limit on [EngineModelState.sessionModels]. */
    const val SESSION_MODEL_LIMIT = 200

    /** Per-session reducer slice — records `sessionModels[sessionId]` (no-op when
     *  [sessionId] is empty or "new"). */
    fun recordSessionModel(
        state: EngineModelState, sessionId: String?, model: String, effort: String?, now: Long,
    ): EngineModelState {
        // "new" names a session without an id yet, so nothing is recorded for it.
        if (sessionId.isNullOrEmpty() || sessionId == "new") return state
        val prev = state.sessionModels[sessionId]
        // Only write when this session is new or its model/effort changed.
        if (prev != null && prev.model == model && prev.effort == effort) return state

        var sessionModels = state.sessionModels + (sessionId to EngineSessionModel(
            model = model,
            effort = effort,
            observedAt = now,
        ))
        // Bound growth: keep only the most recently observed entries once over the limit.
        if (sessionModels.size > SESSION_MODEL_LIMIT) {
            // Ties on observedAt keep map order, since the sort is stable. At 201 entries the
            // single oldest is dropped; the entry just written carries now, so it normally
            // survives.
            sessionModels = sessionModels.entries
                .sortedByDescending { it.value.observedAt }
                .take(SESSION_MODEL_LIMIT)
                .associate { it.key to it.value }
        }
        return state.copy(sessionModels = sessionModels)
    }

    /** Resolve the model recorded for [sessionId] to a display label, or null
     *  when this session has no captured model. */
    fun sessionModelLabel(state: EngineModelState, sessionId: String): String? {
        val sm = state.sessionModels[sessionId] ?: return null
        val option = matchOption(sm.model, state.availableModels)
        val label = option?.label ?: prettify(sm.model)
        return if (sm.effort != null) "$label ${sm.effort}" else label
    }

    /** Resolve the model recorded for [sessionId] to a known option's id, falling
     *  back to the raw recorded model. null when the session has no captured model. */
    fun sessionModelId(state: EngineModelState, sessionId: String): String? {
        val sm = state.sessionModels[sessionId] ?: return null
        return matchOption(sm.model, state.availableModels)?.model ?: sm.model
    }

    /**
     * Fold a `model_info` catalog+current into the state.
     *  - Updates the picker catalog and the selected-model fields.
     *  - Overwrites the current-model display only when it is not live or has
     *    no id; otherwise re-resolves the existing current id against the catalog.
     */
    fun applyModelInfo(state: EngineModelState, info: EngineModelInfo): EngineModelState {
        // hasSavedCatalog becomes true even for an empty catalog.
        var next = state.copy(
            availableModels = info.available,
            hasSavedCatalog = true,
        )
        val current = info.current.model
        var skipLabelRefine = false
        // With no current model, the selected fields keep their previous values.
        if (!current.isNullOrEmpty()) {
            val option = matchOption(current, info.available)
            val canonicalId = option?.model ?: current
            val label = option?.label ?: prettify(current)
            val composed = if (info.current.effort != null) "$label ${info.current.effort}" else label
            next = next.copy(
                configModel = composed,
                configModelId = canonicalId,
                configEffort = info.current.effort,
                configServiceTier = info.current.serviceTier,
            )
            // A live engine observation outranks the model_info current. It only fills the display
            // when nothing live has arrived or no id is known.
            if (!next.currentModelIsLive || next.currentModelId.isNullOrEmpty()) {
                next = next.copy(
                    currentModel = composed,
                    currentModelId = canonicalId,
                    currentEffort = info.current.effort,
                    currentServiceTier = info.current.serviceTier,
                )
                // The label was just resolved against this catalog, so the refine pass below would
                // repeat the same work.
                skipLabelRefine = true
            }
        }

        // Re-resolve an existing current id against the catalog when the label
        // was not just overwritten above.
        if (!skipLabelRefine) {
            val displayId = next.currentModelId
            if (!displayId.isNullOrEmpty()) {
                val option = matchOption(displayId, info.available)
                // With no catalog match, the current label and id stay as they were.
                if (option != null) {
                    next = next.copy(
                        currentModel = if (next.currentEffort != null) {
                            "${option.label} ${next.currentEffort}"
                        } else {
                            option.label
                        },
                        currentModelId = option.model, // fold to the catalog id
                    )
                }
            }
        }
        return next
    }

    /** True iff a live event arrived after [receiptBefore] and the current model
     *  matches [model], directly or via its matched catalog option. */
    fun confirmsSwitch(state: EngineModelState, model: String, receiptBefore: Long): Boolean {
        // liveReceipt only grows in applyModel. The caller snapshots it before sending, so only an
        // observation that arrives afterwards can confirm.
        if (state.liveReceipt <= receiptBefore) return false
        val currentId = state.currentModelId ?: return false
        if (currentId == model) return true
        // Covers a current id stored raw before the catalog was loaded, which now resolves to the
        // requested catalog id.
        return matchOption(currentId, state.availableModels)?.model == model
    }
}
