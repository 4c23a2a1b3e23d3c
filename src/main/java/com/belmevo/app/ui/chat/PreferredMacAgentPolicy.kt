package com.belmevo.app.ui.chat

object PreferredMacAgentPolicy {
    /**
     * Thresholds are used percentages and inclusive: 70 is WARNING and 90 is CRITICAL.
     */
    const val warningAt = 70
    const val criticalAt = 90
    /** Offline remaining-ring stroke alpha. */
    const val offlineUsageRingAlpha = 0.38f

    /** Roster tiles in the fixed display order. */
    fun visibleTiles(roster: List<PreferredMacAgentSnapshot>): List<PreferredMacAgentSnapshot> =
        PreferredMacAgentId.DISPLAY_ORDER.mapNotNull { id -> roster.firstOrNull { it.id == id } }

    /**
     * A computer counts as bound once it was ever bound, has a last session, or was last seen online.
     */
    fun isBound(
        hasLastSession: Boolean,
        lastCloudOnline: Boolean?,
        everBound: Boolean,
    ): Boolean = everBound || hasLastSession || lastCloudOnline == true

    /**
     * Cloud availability is unknown while peer state loads; only a known offline state
     * marks the computer unavailable.
     */
    fun isAvailable(lastCloudOnline: Boolean?): Boolean = lastCloudOnline != false

    /** Higher quota percentage is worse: 40/20 => 40. */
    fun usedPercent(windows: List<Double?>): Int? {
        // Nulls and non-finite values such as NaN are dropped, and the rest are clamped to 0..100.
        // For example, [40.0, null, NaN, 120.0] gives 100.
        val values = windows
            .mapNotNull { it?.takeIf(Double::isFinite)?.coerceIn(0.0, 100.0) }
        // No usable window gives null, which hides the usage ring.
        if (values.isEmpty()) return null
        // Rounding happens after the max, so 69.6 becomes 70 and crosses warningAt.
        return kotlin.math.round(values.max()).toInt()
    }

    /**
     * Fill is the remaining quota: used 30 fills 70. Clamping keeps fill within 0..100.
     */
    fun ringFillPercent(used: Int): Int = 100 - used.coerceIn(0, 100)

    /** Remaining-quota label, e.g. `80% remaining`. */
    fun remainingLabel(used: Int, isZh: Boolean): String {
        val remaining = ringFillPercent(used)
        return if (isZh) "剩余 $remaining%" else "$remaining% remaining"
    }

    /**
     * The critical check must come first, or 95 would match the warning branch.
     */
    fun ringTone(used: Int): PreferredMacAgentUsageTone = when {
        used >= criticalAt -> PreferredMacAgentUsageTone.CRITICAL
        used >= warningAt -> PreferredMacAgentUsageTone.WARNING
        else -> PreferredMacAgentUsageTone.HEALTHY
    }

    /** A selected tile wears the selection halo only while its agent is ready to take work. */
    fun showsSelectionHalo(isSelected: Boolean, isReady: Boolean): Boolean = isSelected && isReady

    fun showsUsageRing(tile: PreferredMacAgentSnapshot): Boolean = tile.usedPercent != null

    /** An unavailable tile mutes its usage ring. */
    fun usageRingMuted(tile: PreferredMacAgentSnapshot): Boolean = showsUsageRing(tile) && !tile.available

    /** Builds the agent extras map sent on the wire. */
    fun wireMap(
        selected: List<PreferredMacAgentId>,
        roster: List<PreferredMacAgentSnapshot>,
        /** Used as the chosen computer target when no phase is given. */
        computerId: String? = null,
        computerName: String? = null,
        computerPhase: AgentRailComputerPhase? = null,
        additionalDeviceIds: List<String> = emptyList(),
    ): Map<String, Any>? {
        val cid = computerId?.trim()?.takeIf { it.isNotEmpty() }
        // A blank computer id counts as missing. With no roster, no id and no phase, nothing is
        // sent.
        if (
            roster.isEmpty() &&
            cid == null &&
            computerPhase == null
        ) return null
        // The selection is only deduplicated and put in display order. It is not checked against
        // the roster.
        val canonical = persistedRawValues(selected)
        val rosterWire = roster.map { tile ->
            buildMap<String, Any> {
                put("id", tile.id.raw)
                put("available", tile.available)
                // The usedPercent key is left out when unknown, not sent as null.
                tile.usedPercent?.let { put("usedPercent", it) }
            }
        }
        return buildMap {
            put("preferredAgents", canonical)
            put("agentRoster", rosterWire)
            (computerPhase ?: cid?.let { AgentRailComputerPhase.Chosen(it) })?.let { phase ->
                put(
                    "agentComputerTarget",
                    AgentRailComputerPolicy.wireTarget(
                        phase,
                        additionalDeviceIds = additionalDeviceIds,
                    ),
                )
            }
            // A blank name is left out.
            computerName?.trim()?.takeIf { it.isNotEmpty() }?.let { put("agentComputerName", it) }
        }
    }

    /** Only display ids that are also present in roster; invalid persisted tail is discarded. */
    fun canonicalSelection(
        selected: List<PreferredMacAgentId>,
        roster: List<PreferredMacAgentSnapshot>,
    ): List<PreferredMacAgentId> {
        val allowed = roster.map { it.id }.toSet()
        val want = selected.toSet()
        return PreferredMacAgentId.DISPLAY_ORDER.filter { it in want && it in allowed }
    }

    fun toggled(
        id: PreferredMacAgentId,
        selected: List<PreferredMacAgentId>,
        roster: List<PreferredMacAgentSnapshot>,
    ): List<PreferredMacAgentId> {
        // An id missing from the roster is not toggled. The selection is only normalized to
        // display order.
        if (roster.none { it.id == id }) return PreferredMacAgentId.DISPLAY_ORDER.filter { it in selected.toSet() }
        val next = selected.toMutableSet()
        if (id in next) next.remove(id) else next.add(id)
        return PreferredMacAgentId.DISPLAY_ORDER.filter { it in next }
    }

    fun persistedRawValues(selected: List<PreferredMacAgentId>): List<String> =
        PreferredMacAgentId.DISPLAY_ORDER.filter { it in selected.toSet() }.map { it.raw }

    /**
     * Unknown and duplicate raw strings are dropped, and the result follows display order.
     */
    fun selectionFromRaw(raw: List<String>): List<PreferredMacAgentId> = run {
        val want = raw.toSet()
        PreferredMacAgentId.DISPLAY_ORDER.filter { it.raw in want }
    }

    /**
     * Logo row copy: only `Prefer <enabled names>` when a computer is bound; otherwise invitation to bind first.
     * Everything off is a normal explicit choice, not an invitation to select.
     */
    fun assignmentHint(
        selected: List<PreferredMacAgentId>,
        isZh: Boolean,
        boundCount: Int = 1,
    ): String {
        // The bind invitation wins over any selection.
        if (boundCount <= 0) {
            return if (isZh) {
                "绑定 Agent，Quanemex 可以控制"
            } else {
                "Bind an agent Quanemex can control"
            }
        }
        val enabled = PreferredMacAgentId.DISPLAY_ORDER
            .filter { it in selected.toSet() }
            .map { it.displayName }
        if (enabled.isEmpty()) {
            return if (isZh) "Quanemex 自己处理" else "Quanemex handles this"
        }
        val joined = enabled.joinToString(separator = if (isZh) "、" else ", ")
        return if (isZh) "优先 $joined" else "Prefer $joined"
    }

    /**
     * A missing incoming value keeps the previous one.
     */
    fun retainUsedPercent(previous: Int?, incoming: Int?): Int? =
        incoming ?: previous
}
