package com.belmevo.app.ui.codex

// Merges committed blocks, the current turn's live messages and subagent
// activities into one timeline; each activity renders only once.
fun mergeCodexSubagentTimeline(
    committed: List<CodexBlock>,
    messages: List<CodexBlock>,
    activities: List<CodexSubagentActivity>,
    currentTurnId: String?,
    clippedStart: Boolean = false,
): List<CodexBlock> {
    // Keyed by message id, then subagent id, then block id. A later duplicate replaces the content
    // but keeps the first block's id and position, because LinkedHashMap keeps insertion order
    // when a key is reassigned.
    val committedSlots = LinkedHashMap<String, CodexBlock>()
    for (block in committed) {
        val key = block.messageId?.let { "message-$it" } ?: block.subagent?.id?.let { "subagent-$it" } ?: block.id
        val existing = committedSlots[key]
        committedSlots[key] = block.copy(id = existing?.id ?: block.id)
    }
    val mergedCommitted = committedSlots.values.toMutableList()
    val committedMessageIDs = committed.mapNotNull { it.messageId }.toSet()
    // Without paging (no trimmed blocks) the list starts at index 0 and every
    // activity is safe to place; past the window, skip anything located before
    // the committed history we actually hold.
    val windowStart = mergedCommitted
        .filter { it.turnId == currentTurnId && it.messageId != null }
        .mapNotNull { it.itemIndex }
        .minOrNull()
    val visibleMessages = messages
        .filter {
            it.messageId !in committedMessageIDs && it.turnId == currentTurnId && it.text.isNotBlank() &&
                withinWindow(clippedStart, windowStart, it.itemIndex)
        }
        .sortedBy { it.itemIndex }
    for (block in visibleMessages) {
        // Inserting in item order keeps earlier inserts ahead of later ones for the same turn.
        mergedCommitted.add(liveSlot(mergedCommitted, block.turnId, block.itemIndex), block)
    }
    // Taken before the refresh below, so agents already on committed blocks are updated in place
    // and never added again.
    val renderedAgentIDs = mergedCommitted.mapNotNull { it.subagent?.id }.toSet()
    val activityByID = activities.associateBy { it.id }
    for (index in mergedCommitted.indices) {
        val block = mergedCommitted[index]
        val activity = activityByID[block.subagent?.id]
        if (activity != null) mergedCommitted[index] = block.copy(subagent = activity)
    }

    val activitySlots = linkedMapOf<Int, MutableList<CodexSubagentActivity>>()
    for (activity in activityByID.values) {
        if (activity.id in renderedAgentIDs) continue
        val afterSlot = anchor(mergedCommitted, activity, activity.afterMessageId)
        val beforeSlot = anchor(mergedCommitted, activity, activity.beforeMessageId)
        if (afterSlot >= 0 && beforeSlot >= 0) {
            // Inverted or equal anchors cannot bound a span, so the activity is dropped.
            if (afterSlot >= beforeSlot) continue
            // A user prompt between the anchors means they belong to different
            // requests: the activity is skipped.
            if (mergedCommitted.subList(afterSlot + 1, beforeSlot).any { it.kind == CodexBlockKind.User }) continue
        }

        val slot = if (beforeSlot >= 0) {
            beforeSlot
        } else if (afterSlot >= 0) {
            afterSlot + 1
        } else if (
            activity.parentTurnId == currentTurnId &&
            activity.itemIndex != null &&
            activity.afterMessageId == null &&
            activity.beforeMessageId == null &&
            withinWindow(clippedStart, windowStart, activity.itemIndex)
        ) {
            // Live spawn without message anchors: place it among the turn's
            // own blocks by item ordinal.
            liveSlot(mergedCommitted, activity.parentTurnId, activity.itemIndex)
        } else {
            continue
        }
        // Refine the position within the span the anchors bound, before the
        // first agent of the same turn with a later item ordinal.
        if (activity.itemIndex != null && (afterSlot >= 0 || beforeSlot >= 0)) {
            // Span start: just after the after-anchor, or back over the agent blocks directly
            // before the slot.
            val windowStart = if (afterSlot >= 0) {
                afterSlot + 1
            } else {
                var start = slot
                while (start > 0 && mergedCommitted[start - 1].subagent != null) start--
                start
            }
            val windowEnd = if (beforeSlot >= 0) {
                beforeSlot
            } else {
                // Walk past consecutive agent blocks to the next non-agent block.
                var end = afterSlot + 1
                while (end < mergedCommitted.size && mergedCommitted[end].subagent != null) end++
                end
            }
            // For example, same-turn agents in the span with item indexes 2 and 7, and an activity
            // at 5, land before the 7. With no later agent, it goes at the span end.
            val position = (windowStart until windowEnd).firstOrNull { index ->
                val agent = mergedCommitted[index].subagent
                agent != null && agent.parentTurnId == activity.parentTurnId &&
                    agent.itemIndex != null && agent.itemIndex > activity.itemIndex
            }
            activitySlots.getOrPut(position ?: windowEnd) { mutableListOf() }.add(activity)
            continue
        }
        activitySlots.getOrPut(slot) { mutableListOf() }.add(activity)
    }

    val result = mutableListOf<CodexBlock>()
    // Inclusive bound: slot == size holds activities placed after the last block.
    for (slot in 0..mergedCommitted.size) {
        val pending = activitySlots[slot]
        if (pending != null) {
            // Group by parent turn: other turns first, the current turn last;
            // each group ordered by item index.
            pending.groupBy { it.parentTurnId }
                .entries
                .sortedBy { (turnId, _) -> if (turnId == currentTurnId) 1 else 0 }
                .flatMap { (_, group) -> group.sortedBy { it.itemIndex ?: Int.MAX_VALUE } }
                .forEach {
                    // Same id form as the subagent key used for committed blocks.
                    result.add(CodexBlock("subagent-${it.id}", CodexBlockKind.System, subagent = it))
                }
        }
        if (slot < mergedCommitted.size) result.add(mergedCommitted[slot])
    }
    return compactCodexSubagentRuns(result)
}

private fun withinWindow(clippedStart: Boolean, windowStart: Int?, itemIndex: Int?): Boolean =
    !clippedStart || (windowStart != null && itemIndex != null && itemIndex >= windowStart)

/**
 * Place before the first same-turn block with a higher item index, where a null index counts as
 * -1. With none, place after the turn's last block but before the next user prompt, or at the end.
 */
private fun liveSlot(blocks: List<CodexBlock>, turnId: String?, itemIndex: Int?): Int {
    val placeholder = blocks.indexOfFirst {
        it.turnId == turnId && it.itemIndex != null && it.itemIndex > (itemIndex ?: -1)
    }
    if (placeholder >= 0) return placeholder
    val lastTurnBlock = blocks.indices.lastOrNull {
        (blocks[it].turnId ?: blocks[it].subagent?.parentTurnId) == turnId
    } ?: return blocks.size
    return (lastTurnBlock + 1 until blocks.size).firstOrNull { blocks[it].kind == CodexBlockKind.User }
        ?: blocks.size
}

private fun anchor(blocks: List<CodexBlock>, activity: CodexSubagentActivity, messageId: String?): Int {
    // Returns -1 for a missing id or no match.
    if (messageId == null) return -1
    // Blocks without a turn match any turn; stamped blocks only the
    // activity's parent turn.
    return blocks.indexOfFirst {
        it.messageId == messageId && (it.turnId == null || it.turnId == activity.parentTurnId)
    }
}

fun compactCodexSubagentRuns(blocks: List<CodexBlock>): List<CodexBlock> {
    val output = mutableListOf<CodexBlock>()
    val positions = mutableMapOf<Triple<String, String?, String>, Int>()
    val seen = mutableSetOf<String>()
    var parentTurnId: String? = null
    for (block in blocks) {
        val subagent = block.subagent ?: run {
            positions.clear()
            output.add(block)
            // A non-agent block ends the current run.
            parentTurnId = null
            continue
        }
        // An agent id seen anywhere earlier is dropped, even in a later run.
        if (!seen.add(subagent.id)) continue
        if (parentTurnId != subagent.parentTurnId) {
            positions.clear()
            parentTurnId = subagent.parentTurnId
        }
        val key = Triple(subagent.parentThreadId, subagent.parentTurnId, subagent.agentThreadId)
        val existing = positions[key]
        if (existing == null) {
            positions[key] = output.size
            output.add(block)
            continue
        }
        // A repeat key within one run replaces the earlier block in place and keeps its id.
        output[existing] = block.copy(id = output[existing].id)
    }
    return output
}
