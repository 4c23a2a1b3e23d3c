/*
 * Pure decision rules for the agent rail's computer selection, with no stored state, so callers
 * pass every input. resolve turns a saved id and the loaded computer list into a phase. That phase
 * then drives the wire payload, send blocking, bind-guide visibility, the persisted id and the
 * hint text. cloudSyncAction reconciles a pending local choice, the cloud value and the saved
 * value into one sync action. acceptsSelectionRead drops stale reads by epoch and revision.
 */
package com.belmevo.app.ui.chat

object AgentRailComputerPolicy {

    /** A selection read is accepted only from the current epoch and when it is not older than the known revision. */
    fun acceptsSelectionRead(
        readEpoch: Long,
        currentEpoch: Long,
        readRevision: Int,
        knownRevision: Int?,
    ): Boolean = readEpoch == currentEpoch && readRevision >= (knownRevision ?: 0)

    /**
     * A pending local choice takes precedence over everything else.
     */
    fun cloudSyncAction(
        pending: String?,
        cloud: String?,
        saved: String?,
        computers: Collection<String>,
        pendingBaseRevision: Int? = null,
        cloudRevision: Int = 0,
        retryPastBase: Boolean = false,
    ): AgentRailCloudSync {
        // A cloud id that is not a known computer counts as absent, so cloud "x" with computers
        // ["a"] gives null.
        val validCloud = cloud?.takeIf(computers::contains)
        if (pending != null) {
            if (pending == cloud) return AgentRailCloudSync.Confirmed
            // With base revision 3 and cloud revision 4, the cloud moved after submit, so the push
            // is dropped unless retryPastBase is set; a null base never counts as moved.
            val cloudChangedAfterSubmit = !retryPastBase &&
                pendingBaseRevision != null &&
                cloudRevision > pendingBaseRevision
            if (pending in computers && !cloudChangedAfterSubmit) return AgentRailCloudSync.Push(pending)
            // The abandoned choice yields to the valid cloud id, or to null when the cloud id is
            // unknown.
            return AgentRailCloudSync.Abandon(validCloud)
        }

        if (validCloud != null) {
            return if (validCloud == saved) {
                AgentRailCloudSync.Keep
            } else {
                AgentRailCloudSync.Adopt(validCloud)
            }
        }

        // Only a truly null cloud pushes the saved id; an unknown cloud id falls through to Keep.
        if (cloud == null && saved != null && saved in computers) {
            return AgentRailCloudSync.Push(saved)
        }
        return AgentRailCloudSync.Keep
    }

    /**
     * The three key builders share a prefix, so each account keeps separate computer, choice-made
     * and preference entries.
     */
    fun storageKey(accountId: String): String = "quanemex.agentRail.computer.$accountId"

    fun choiceMadeKey(accountId: String): String = "quanemex.agentRail.computerChosen.$accountId"

    fun selectionKey(accountId: String): String = "quanemex.agentRail.preferences.$accountId"

    /**
     * Pending and NeedsChoice both report "unselected"; only Chosen carries ids.
     */
    fun wireTarget(
        phase: AgentRailComputerPhase,
        additionalDeviceIds: List<String> = emptyList(),
    ): Map<String, Any> {
        // Version 2 with a list is used only when a chosen computer also has extra devices;
        // otherwise a single deviceId goes with version 1.
        val parallel = phase is AgentRailComputerPhase.Chosen && additionalDeviceIds.isNotEmpty()
        return buildMap {
            put("version", if (parallel) 2 else 1)
            put("state", when (phase) {
                is AgentRailComputerPhase.Chosen -> "selected"
                AgentRailComputerPhase.None -> "none"
                else -> "unselected"
            })
            if (phase is AgentRailComputerPhase.Chosen) {
                if (parallel) {
                    // The chosen id leads and is removed from the extras: Chosen("a") with
                    // ["b","a"] gives ["a","b"]; other duplicates among extras stay.
                    put("deviceIds", listOf(phase.id) + additionalDeviceIds
                        .filter { it != phase.id })
                } else {
                    put("deviceId", phase.id)
                }
            }
        }
    }

    fun resolve(
        savedId: String?,
        computerIds: List<String>,
        computersLoaded: Boolean,
        allowAutomaticChoice: Boolean = savedId.isNullOrBlank(),
    ): AgentRailComputerPhase {
        // A blank or whitespace-only saved id counts as no saved id.
        val saved = savedId?.trim()?.takeIf(String::isNotEmpty)
        if (!computersLoaded) {
            // Before loading, a saved id is trusted as Chosen without checking that it still
            // exists.
            return saved?.let(AgentRailComputerPhase::Chosen) ?: AgentRailComputerPhase.Pending
        }

        // Empty ids are dropped and duplicates collapse, so ["a","a",""] counts as one computer.
        val available = computerIds.filter(String::isNotEmpty).distinct()
        return when {
            available.isEmpty() -> AgentRailComputerPhase.None
            saved != null && saved in available -> AgentRailComputerPhase.Chosen(saved)
            // A saved "x" that vanished, leaving only ["a"], yields NeedsChoice under the default,
            // because auto-choice is off when an id was saved.
            available.size == 1 && allowAutomaticChoice -> AgentRailComputerPhase.Chosen(available.first())
            else -> AgentRailComputerPhase.NeedsChoice
        }
    }

    /**
     * The guide appears only for None or Chosen, and only when no tiles are shown.
     */
    fun showsBindGuide(phase: AgentRailComputerPhase, tileCount: Int): Boolean = when (phase) {
        AgentRailComputerPhase.None -> tileCount == 0
        AgentRailComputerPhase.NeedsChoice,
        -> false
        AgentRailComputerPhase.Pending -> false
        is AgentRailComputerPhase.Chosen -> tileCount == 0
    }

    /**
     * Only undecided phases block, and only when a computer is required; None and Chosen never
     * block.
     */
    fun blocksSend(phase: AgentRailComputerPhase, requireComputer: Boolean = false): Boolean =
        requireComputer &&
            (phase is AgentRailComputerPhase.NeedsChoice || phase is AgentRailComputerPhase.Pending)

    fun shouldReload(currentId: String?, nextId: String): Boolean = currentId != nextId

    fun showsMonitor(
        expanded: Boolean,
        phase: AgentRailComputerPhase,
        refreshFailed: Boolean,
    ): Boolean = true

    /**
     * One tile is built per bound fact, in DISPLAY_ORDER; associateBy keeps the last fact for a
     * repeated id.
     */
    fun tiles(facts: List<AgentRailEngineFact>): List<PreferredMacAgentSnapshot> {
        val factsById = facts.associateBy { it.id }
        return PreferredMacAgentId.DISPLAY_ORDER.mapNotNull { id ->
            factsById[id]?.takeIf { it.bound }?.let {
                // A null online value makes the tile unavailable, just like an offline one.
                PreferredMacAgentSnapshot(
                    id = id,
                    available = it.online == true && it.dispatchReady,
                    usedPercent = it.usedPercent,
                    online = it.online,
                )
            }
        }
    }

    /** Only a chosen computer has an id to persist. */
    fun persistedId(phase: AgentRailComputerPhase, computersLoaded: Boolean): String? =
        (phase as? AgentRailComputerPhase.Chosen)?.id

    /**
     * The NeedsChoice prompt wins first, then the all-offline message, then the assignment hint.
     */
    fun hint(
        phase: AgentRailComputerPhase,
        selected: List<PreferredMacAgentId>,
        isZh: Boolean,
        boundCount: Int,
        computerName: String? = null,
        allBoundOffline: Boolean = false,
    ): String {
        if (phase is AgentRailComputerPhase.NeedsChoice) {
            return if (isZh) {
                "派给 Agent 前，请先选电脑"
            } else {
                "Choose a computer before delegating"
            }
        }

        // A blank name counts as absent, which skips both the offline message and the name prefix.
        val name = computerName?.trim()?.takeIf(String::isNotEmpty)
        if (allBoundOffline && phase is AgentRailComputerPhase.Chosen && name != null) {
            return if (isZh) "「$name」的 Agent 均离线" else "Agents on $name are offline"
        }

        val assignment = PreferredMacAgentPolicy.assignmentHint(selected, isZh, boundCount)
        return if (phase is AgentRailComputerPhase.Chosen && name != null) {
            "$name · $assignment"
        } else {
            assignment
        }
    }

}
