package com.belmevo.app.ui.grok

import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.ui.cc.AgentTranscriptWindowPolicy

/**
 * Pure policies for Grok's cached-first live transcript.
 */
object GrokCachePolicy {

    /**
     * A completed page load owns the shared paper only when its session is still the open one
     * and the account it was loaded for is still the current account.
     */
    fun ownsPaper(
        writeSessionId: String,
        openSessionId: String?,
        paperAccountId: String,
        currentAccountId: String
    ): Boolean =
        writeSessionId.isNotEmpty() &&
            writeSessionId == openSessionId &&
            paperAccountId == currentAccountId

    /**
     * UI-only render gate for timeline rows.
     * Pending, loading and unavailable rows are hidden; any other row needs a thumbnail or a
     * full image url.
     */
    fun isDisplayable(item: CCMedia): Boolean {
        if (item.state in setOf("pending", "unavailable", "loading")) return false
        // An empty but non-null thumbUrl falls back to url, so a row with only a full image url is
        // shown.
        return !(item.thumbUrl?.takeIf { it.isNotEmpty() } ?: item.url).isNullOrEmpty()
    }

    /**
     * Merges incoming media with the local copy. Refs are paired one-to-one (a local ref is
     * used at most once). An incoming item without a ref match pairs with the local item at its
     * own position when that local item has no ref. Unpaired local items without a ref are
     * appended.
     */
    fun mergeMedia(local: List<CCMedia>?, incoming: List<CCMedia>?): List<CCMedia>? {
        val authority = incoming ?: emptyList()
        val displayed = local ?: emptyList()
        // An empty incoming list keeps the local list, and yields null when both are empty.
        if (authority.isEmpty()) return displayed.takeIf { it.isNotEmpty() }
        if (displayed.isEmpty()) return authority
        val used = mutableSetOf<Int>()
        // Unpaired local items that carry a ref are dropped. Only ref-less leftovers are appended
        // after the incoming list.
        return authority.mapIndexed { index, media ->
            val ref = media.ref
            // A ref match is tried first. An item without a ref, or whose ref is unmatched, falls
            // back to the local item at the same index, but only when that item has no ref and is
            // still unused.
            val matchedLocal = displayed.indices.firstOrNull { localIndex ->
                ref != null && localIndex !in used && displayed[localIndex].ref == ref
            } ?: index.takeIf { it in displayed.indices && it !in used && displayed[it].ref == null }

            if (matchedLocal == null) {
                media
            } else {
                used += matchedLocal
                val merged = preferredMedia(displayed[matchedLocal], media)
                // Keeps the incoming ref when the preferred item carries none, so a later merge
                // can pair by ref.
                if (merged.ref == null) merged.copy(ref = media.ref) else merged
            }
        } + displayed.indices.filter { it !in used && displayed[it].ref == null }.map { displayed[it] }
    }

    private fun preferredMedia(local: CCMedia, incoming: CCMedia): CCMedia = when {
        // A displayable local item is already loaded and is never downgraded by the incoming one.
        isDisplayable(local) -> local
        isDisplayable(incoming) -> incoming
        // A ready incoming item wins even when it has no url yet.
        incoming.state == "ready" -> incoming
        (incoming.state == null || incoming.state == "pending") &&
            local.state in setOf("loading", "unavailable") -> local
        else -> incoming
    }

    /** Stable comparison used when deciding whether a changed window deserves a repaint. */
    fun mediaSignature(media: List<CCMedia>?): String =
        (media ?: emptyList()).joinToString(",") {
            "${it.ref.orEmpty()}|${it.state.orEmpty()}|${it.thumbUrl ?: it.url.orEmpty()}"
        }

    /**
     * Returns the newest turn whose source id or id equals turnId. Otherwise it returns the last
     * turn when its kind matches, or null.
     */
    fun liveMediaTarget(
        turns: List<GrokCachedTurn>,
        turnId: String?,
        kind: String
    ): Int? {
        if (!turnId.isNullOrEmpty()) {
            turns.indices.reversed().firstOrNull { index ->
                val turn = turns[index]
                turn.sourceId == turnId || turn.id == turnId
            }?.let { return it }
        }
        val last = turns.lastIndex
        // last >= 0 is checked first, so turns[it] is never read on an empty list. A user turn is
        // recognised by kind or by the isUser flag.
        return last.takeIf { last >= 0 && if (kind == "user") isUserTurn(turns[it]) else turns[it].kind == kind }
    }

    /**
     * Carry only explicitly matched local media across a network-authoritative replacement.
     * Local turns are matched by kind and id or source id; their content is not taken over.
     */
    fun carryLocalMedia(
        local: List<GrokCachedTurn>,
        accepted: GrokWindowSnapshot
    ): GrokWindowSnapshot {
        // With no local media there is nothing to carry, so the accepted window is returned as is.
        if (local.isEmpty() || local.none { !it.media.isNullOrEmpty() }) return accepted
        val localById = mutableMapOf<Pair<String, String>, Int>()
        val localBySource = mutableMapOf<Pair<String, String>, Int>()
        local.forEachIndexed { index, turn ->
            localById.putIfAbsent(turn.kind to turn.id, index)
            localBySource.putIfAbsent(turn.kind to (turn.sourceId ?: turn.id), index)
        }

        // Takes the smaller of the two matching local indexes. Int.MAX_VALUE stands for "no
        // match", and a turn without a match passes through unchanged.
        return GrokWindowSnapshot(accepted.startIndex, accepted.turns.map { incoming ->
            val localIndex = minOf(
                localById[incoming.kind to incoming.id] ?: Int.MAX_VALUE,
                localBySource[incoming.kind to (incoming.sourceId ?: incoming.id)] ?: Int.MAX_VALUE
            ).takeIf { it != Int.MAX_VALUE } ?: return@map incoming
            val localMedia = local[localIndex].media
            if (localMedia.isNullOrEmpty()) return@map incoming
            val merged = mergeMedia(localMedia, incoming.media)
            // Keeps the incoming instance when merging changed nothing visible, so repaint checks
            // see no difference.
            if (mediaSignature(merged) == mediaSignature(incoming.media)) incoming else incoming.copy(media = merged)
        })
    }

    /** Installs the cached window unchanged. */
    fun install(cached: GrokWindowSnapshot): GrokWindowSnapshot = cached

    /**
     * Keeps the cache on failure, on a missing response, or when an empty response would
     * replace cached turns.
     */
    fun accept(cached: List<GrokCachedTurn>, network: List<GrokCachedTurn>?, failed: Boolean): List<GrokCachedTurn> =
        if (failed || network == null || (network.isEmpty() && cached.isNotEmpty())) cached else network

    /**
     * Opens on the tail planned by [AgentTranscriptWindowPolicy]. When the plan asks for a
     * pinned user turn and the latest user turn lies before the tail, that turn is put in front,
     * trimming the tail so the window stays within 240 turns.
     */
    fun openItemWindow(
        snapshot: GrokWindowSnapshot,
        minUserTurns: Int = 2,
        pageSize: Int = 40
    ): GrokWindowSnapshot {
        if (snapshot.turns.isEmpty()) return snapshot
        val userIndices = snapshot.turns.indices.filter { isUserTurn(snapshot.turns[it]) }
        val plan = AgentTranscriptWindowPolicy.openWindow(
            snapshot.turns.size,
            userIndices,
            minUserTurns,
            pageSize
        )
        var start = plan.tailStart
        var visible = snapshot.turns.drop(start).toMutableList()
        if (plan.needsPinnedUserFetch) {
            // Only the latest user turn is pinned, and only when it lies before the tail.
            val originalIndex = userIndices.lastOrNull()?.takeIf { it < start }
            if (originalIndex != null) {
                // coerceAtLeast(1) keeps needed at zero or above.
                val cap = 240.coerceAtLeast(1)
                // Trims from the older edge so the pinned turn plus the tail stay within the cap.
                // Example: a 250-row tail gives needed 239 and start grows by 11, so 239 rows plus
                // the pinned turn make 240. The startIndex refers to the first tail row, not to
                // the pinned turn.
                if (visible.size >= cap) {
                    val needed = cap - 1
                    start += visible.size - needed
                    visible = visible.takeLast(needed).toMutableList()
                }
                visible.add(0, snapshot.turns[originalIndex])
            }
        }
        return GrokWindowSnapshot(snapshot.startIndex + start, visible)
    }

    /** Opening window with the default user-turn minimum and the given page size. */
    fun visibleItemWindow(snapshot: GrokWindowSnapshot, pageSize: Int): GrokWindowSnapshot =
        openItemWindow(snapshot, pageSize = pageSize)

    fun isUserTurn(turn: GrokCachedTurn): Boolean = turn.isUser || turn.kind == "user"

    /** True for history ids with the `hist-` prefix. */
    fun isSlidingHistId(id: String): Boolean = id.startsWith("hist-")

    /**
     * Groups share identity when any of their source ids match. Otherwise, unless the local top
     * carries a non-history source id, both tops must be user turns with the same prompt key and
     * the local one must still have a live delivery or both must sit on history ids.
     */
    fun groupsShareIdentity(local: List<GrokCachedTurn>, network: List<GrokCachedTurn>): Boolean {
        val localTop = local.firstOrNull() ?: return false
        val incomingTop = network.firstOrNull() ?: return false
        val localIncoming = local.mapTo(HashSet()) { it.sourceId ?: it.id }
        if (network.any { (it.sourceId ?: it.id) in localIncoming }) return true
        val sourceId = localTop.sourceId
        // A local top with a real, non-history source id that matched nothing above belongs to a
        // different group.
        if (sourceId != null && !isSlidingHistId(sourceId)) return false
        if (!isUserTurn(localTop) || !isUserTurn(incomingTop) ||
            GrokSendDeliveryPolicy.promptKey(localTop.text) != GrokSendDeliveryPolicy.promptKey(incomingTop.text)
        ) return false
        val recoveringLocal = GrokSendDeliveryPolicy.restoreLive(localTop.delivery) != null
        // The local side falls back to its own id when it has no source id; the incoming top is
        // judged by its id only.
        val slidingBoundary = isSlidingHistId(sourceId ?: localTop.id) && isSlidingHistId(incomingTop.id)
        return recoveringLocal || slidingBoundary
    }

    /** Trims the window to the newest `userTurns` user turns and everything after them. */
    fun visibleWindow(snapshot: GrokWindowSnapshot, userTurns: Int): GrokWindowSnapshot {
        if (userTurns <= 0 || snapshot.turns.isEmpty()) return snapshot
        var selectedUsers = 0
        var start = 0
        // Walks from the newest turn backward. With fewer user turns than requested, start stays 0
        // and the whole window is kept. Example: [a,u1,b,u2,c] with 2 user turns starts at u1.
        for (index in snapshot.turns.indices.reversed()) {
            if (isUserTurn(snapshot.turns[index])) {
                selectedUsers += 1
                if (selectedUsers >= userTurns) {
                    start = index
                    break
                }
            }
        }
        return GrokWindowSnapshot(snapshot.startIndex + start, snapshot.turns.subList(start, snapshot.turns.size).toList())
    }

    /**
     * Returns the archived turns before `before`, or null when the archive holds nothing
     * before it or does not reach it.
     */
    fun olderPage(
        archive: GrokWindowSnapshot,
        before: Int,
        userTurns: Int = 2
    ): GrokWindowSnapshot? {
        if (archive.startIndex >= before) return null
        val desired = before - archive.startIndex
        // Example: an archive starting at 10 with 30 turns and before = 25 yields the 15 turns at
        // 10..24. A before past index 40 yields null.
        return if (desired > 0 && desired <= archive.turns.size) {
            GrokWindowSnapshot(archive.startIndex, archive.turns.take(desired))
        } else null
    }

    /** An older page is continuous when it ends exactly at `before`. */
    fun isContinuousOlderPage(before: Int, start: Int, count: Int): Boolean =
        start in 0 until before && count == before - start

    /**
     * Reconciles the cached window with a network window. Matching is anchored at the newer
     * edge: the longest cached tail whose ids equal the start of the network window is replaced
     * by the network window, and the remaining cached prefix is kept in front of it.
     * A failed or missing response keeps the cache, as does an empty response over cached turns.
     */
    fun reconcile(
        cached: GrokWindowSnapshot,
        network: GrokWindowSnapshot?,
        failed: Boolean
    ): GrokWindowSnapshot {
        if (failed || network == null) return cached
        // An empty response replaces the cache only when the cache is empty too.
        if (network.turns.isEmpty()) return if (cached.turns.isEmpty()) network else cached
        if (cached.turns.isEmpty()) return network

        // Shrink the overlap from the older edge until every paired id agrees.
        var overlap = minOf(cached.turns.size, network.turns.size)
        // Finds the largest n where the last n cached ids equal the first n network ids. Example:
        // cached [a,b,c] and network [b,c,d] fail at n=3 and match at n=2, giving [a] + [b,c,d].
        while (overlap > 0) {
            val localTail = cached.turns.takeLast(overlap)
            val remoteTail = network.turns.take(overlap)
            if (localTail.zip(remoteTail).all { (a, b) -> a.id == b.id }) break
            overlap -= 1
        }
        if (overlap == 0) {
            // Without any overlap the longer window wins; on a tie the network window wins.
            return if (cached.turns.size > network.turns.size) cached else network
        }

        // Keep the non-overlapping cached prefix in front of the network window.
        val prefix = cached.turns.dropLast(overlap)
        // Once a cached prefix is kept, the cached startIndex applies and the network startIndex
        // is ignored.
        return GrokWindowSnapshot(
            startIndex = if (prefix.isEmpty()) network.startIndex else cached.startIndex,
            turns = prefix + network.turns
        )
    }

    /** Prepends older turns whose id or source id is not already present. */
    fun prepend(current: GrokWindowSnapshot, older: GrokWindowSnapshot): GrokWindowSnapshot {
        // Both ids and source ids count as known, so an older turn is dropped when either of its
        // keys is present.
        val known = current.turns.flatMap { listOf(it.id, it.sourceId ?: it.id) }.toSet()
        val uniqueOlder = older.turns.filter { it.id !in known && (it.sourceId ?: it.id) !in known }
        return GrokWindowSnapshot(
            startIndex = if (uniqueOlder.isEmpty()) current.startIndex else minOf(older.startIndex, current.startIndex),
            turns = uniqueOlder + current.turns
        )
    }

    /**
     * Keeps the newest `maxTurns` rows. When none of them is a user turn, the latest user turn
     * is put in front of them, dropping one more old row if needed.
     */
    fun cap(snapshot: GrokWindowSnapshot, maxTurns: Int = Int.MAX_VALUE): GrokWindowSnapshot {
        if (maxTurns <= 0 || snapshot.turns.size <= maxTurns) return snapshot
        val removed = snapshot.turns.size - maxTurns
        var retained = snapshot.turns.takeLast(maxTurns).toMutableList()
        val represented = retained.any(::isUserTurn)
        val anchor = snapshot.turns.indexOfLast(::isUserTurn)
        var start = removed
        // The latest user turn is pinned only when it fell into the removed prefix.
        if (!represented && anchor in 0 until removed) {
            // retained always holds exactly maxTurns rows here, so one more old row is always
            // dropped to make room. Example: 10 rows, maxTurns 4 and the latest user turn at index
            // 3 give start 7, three tail rows and the pinned turn in front.
            if (retained.size >= maxTurns) {
                retained = retained.takeLast(maxTurns - 1).toMutableList()
                start += 1
            }
            // The pinned user turn goes in front; startIndex still refers to the retained tail.
            retained.add(0, snapshot.turns[anchor])
        }
        return GrokWindowSnapshot(snapshot.startIndex + start, retained)
    }

    /** Appends network turns whose ids are not cached yet. */
    fun appendDown(
        cached: GrokWindowSnapshot,
        network: GrokWindowSnapshot
    ): GrokWindowSnapshot {
        if (network.turns.isEmpty()) return cached
        if (cached.turns.isEmpty()) return network
        // Only ids are compared here, not source ids. The cached startIndex is kept.
        val known = cached.turns.map { it.id }.toSet()
        val newer = network.turns.filter { it.id !in known }
        return if (newer.isEmpty()) cached else GrokWindowSnapshot(
            startIndex = cached.startIndex,
            turns = cached.turns + newer
        )
    }

    /**
     * Merges a kept local window with the network window group by group. Network user groups
     * are paired with local groups that share identity and take over the local ids; local echo
     * groups of a matched prompt are folded into the matched group, and pending local groups
     * or user groups after the last match are kept at the end.
     */
    fun catchUpFromMac(local: GrokWindowSnapshot, network: GrokWindowSnapshot): GrokWindowSnapshot {
        if (network.turns.isEmpty()) return local
        if (local.turns.isEmpty()) return network

        val incomingGroups = userGroups(network.turns)
        val localGroups = userGroups(local.turns)
        // Each local group can be matched by at most one network user group.
        val localUsed = mutableSetOf<Int>()
        val remoteToLocal = mutableMapOf<Int, Int>()
        // Only network groups with a user top are matched, each with the first unused local group
        // in order.
        incomingGroups.forEachIndexed { remoteIndex, remoteGroup ->
            val top = remoteGroup.firstOrNull() ?: return@forEachIndexed
            if (!isUserTurn(top)) return@forEachIndexed
            val localIndex = localGroups.indices.firstOrNull { localIndex ->
                localIndex !in localUsed && groupsShareIdentity(localGroups[localIndex], remoteGroup)
            } ?: return@forEachIndexed
            localUsed += localIndex
            remoteToLocal[remoteIndex] = localIndex
        }
        // -1 means nothing matched, and then keepsLocalTail keeps only pending groups.
        val lastMatchedLocal = remoteToLocal.values.maxOrNull() ?: -1
        val matchedRemotePrompts = remoteToLocal.keys.mapNotNull { remoteIndex ->
            incomingGroups[remoteIndex].firstOrNull()
                ?.takeIf(::isUserTurn)
                ?.let { GrokSendDeliveryPolicy.promptKey(it.text) }
        }.toSet()
        val liveMacEcho = mutableSetOf<Int>()
        val resolved = mutableListOf<GrokCachedTurn>()
        localGroups.forEachIndexed { localIndex, localGroup ->
            if (localIndex in localUsed) return@forEachIndexed
            val top = localGroup.firstOrNull()
            // A settled local user group without a source id, whose id is a "<number>-user"
            // row id and whose prompt was matched on the network side, is a live echo.
            val liveEcho = top != null &&
                isUserTurn(top) &&
                !isPendingLocalGroup(localGroup) &&
                top.sourceId == null &&
                top.id.matches(Regex("^[0-9]+-user$")) &&
                GrokSendDeliveryPolicy.promptKey(top.text) in matchedRemotePrompts
            // Unmatched local groups that are neither echoes nor kept tail groups are emitted
            // first. They come before every network group, and kept tail groups come after all of
            // them.
            if (liveEcho) liveMacEcho += localIndex else if (!keepsLocalTail(localIndex, localGroup, lastMatchedLocal)) resolved += localGroup
        }
        incomingGroups.forEachIndexed { remoteIndex, incomingGroup ->
            val matchedIndex = remoteToLocal[remoteIndex]
            if (matchedIndex == null) {
                resolved += incomingGroup
            } else {
                val repaired = adoptLocalIds(localGroups[matchedIndex], incomingGroup)
                    .toMutableList()
                // first() cannot throw, because userGroups never yields an empty group.
                val matchedPrompt = GrokSendDeliveryPolicy.promptKey(incomingGroup.first().text)
                localGroups.forEachIndexed { localIndex, localGroup ->
                    if (localIndex !in liveMacEcho) return@forEachIndexed
                    val top = localGroup.firstOrNull() ?: return@forEachIndexed
                    if (!isUserTurn(top) || GrokSendDeliveryPolicy.promptKey(top.text) != matchedPrompt) return@forEachIndexed
                    // Folds in the echo's rows after its top whose kind and text are not present
                    // yet.
                    repaired += uniqueSuffix(localGroup, repaired)
                }
                resolved += repaired
            }
        }
        localGroups.forEachIndexed { localIndex, localGroup ->
            if (localIndex !in localUsed && localIndex !in liveMacEcho && keepsLocalTail(localIndex, localGroup, lastMatchedLocal)) {
                resolved += localGroup
            }
        }
        // The merged window starts at the older of the two start indexes.
        return GrokWindowSnapshot(
            startIndex = minOf(local.startIndex, network.startIndex),
            turns = resolved
        )
    }

    /** Catches up with the network window and, on a first fill, opens it at its newest turns. */
    fun livePageAfterMac(
        local: GrokWindowSnapshot,
        network: GrokWindowSnapshot,
        userTurns: Int = 2
    ): GrokWindowSnapshot {
        val caught = catchUpFromMac(local, network)
        return if (network.turns.isNotEmpty() && local.turns.isEmpty()) {
            // userTurns is passed as minUserTurns. The window is opened only on a first fill;
            // later catch-ups keep their layout.
            openItemWindow(caught, userTurns)
        } else caught
    }

    /**
     * Follows the network window without pinning to the newest edge: an empty network window
     * changes nothing, an empty local window opens as a live page, otherwise the windows are
     * merged.
     */
    fun followMacTail(local: GrokWindowSnapshot, network: GrokWindowSnapshot): GrokWindowSnapshot =
        when {
            network.turns.isEmpty() -> local
            local.turns.isEmpty() -> livePageAfterMac(local, network)
            else -> catchUpFromMac(local, network)
        }

    /** Applies the network window, pinning to the newest edge only when asked to. */
    fun acceptAfterMac(
        local: GrokWindowSnapshot,
        network: GrokWindowSnapshot,
        pinToLatest: Boolean
    ): GrokWindowSnapshot =
        if (pinToLatest) livePageAfterMac(local, network)
        else followMacTail(local, network)

    /**
     * Repaint only when the observed rows actually differ in count, kind, text, user role or
     * media; ids alone do not count.
     */
    fun shouldRepaint(local: GrokWindowSnapshot, incoming: GrokWindowSnapshot): Boolean =
        local.turns.size != incoming.turns.size ||
            local.turns.zip(incoming.turns).any { (left, right) ->
                left.kind != right.kind ||
                    left.text != right.text ||
                    isUserTurn(left) != isUserTurn(right) ||
                    mediaSignature(left.media) != mediaSignature(right.media)
            }

    /** Splits turns into groups that each start at a user turn. */
    private fun userGroups(turns: List<GrokCachedTurn>): List<List<GrokCachedTurn>> {
        val groups = mutableListOf<MutableList<GrokCachedTurn>>()
        // Turns before the first user turn form a leading group without a user top.
        turns.forEach { turn ->
            if (isUserTurn(turn) || groups.isEmpty()) groups.add(mutableListOf(turn)) else groups.last().add(turn)
        }
        return groups
    }

    /** Turns of the local groups whose user delivery is still failed, queued or pending. */
    fun unsettledLocalGroups(turns: List<GrokCachedTurn>): List<GrokCachedTurn> =
        userGroups(turns).filter { isPendingLocalGroup(it) }.flatten()

    /** A user group whose live delivery is failed, queued or pending. */
    private fun isPendingLocalGroup(group: List<GrokCachedTurn>): Boolean {
        val top = group.firstOrNull() ?: return false
        if (!isUserTurn(top)) return false
        return GrokSendDeliveryPolicy.restoreLive(top.delivery) in setOf("failed", "queued", "pending")
    }

    /** Keeps pending local groups and user groups after the last matched local group. */
    private fun keepsLocalTail(
        index: Int,
        group: List<GrokCachedTurn>,
        lastMatchedLocal: Int
    ): Boolean {
        if (isPendingLocalGroup(group)) return true
        // With no matched group, only pending groups are kept.
        if (lastMatchedLocal < 0) return false
        val top = group.firstOrNull() ?: return false
        return isUserTurn(top) && index > lastMatchedLocal
    }

    /**
     * Pairs each incoming turn with the first unused local turn of the same kind. The pair keeps
     * the local id, outbox and send time, merges media, records the incoming source id and marks
     * a user turn with a local delivery as delivered.
     */
    fun adoptLocalIds(localGroup: List<GrokCachedTurn>, incomingGroup: List<GrokCachedTurn>): List<GrokCachedTurn> {
        if (localGroup.isEmpty()) return incomingGroup
        val used = mutableSetOf<Int>()
        return incomingGroup.map { incoming ->
            val localIndex = localGroup.indices.firstOrNull { it !in used && localGroup[it].kind == incoming.kind } ?: return@map incoming
            used += localIndex
            val local = localGroup[localIndex]
            // Only kind "user" is checked here, not the isUser flag.
            val delivery = if (incoming.kind == "user" && local.delivery != null) {
                GrokSendDeliveryPolicy.persist("delivered")
            } else incoming.delivery
            incoming.copy(
                id = local.id,
                delivery = delivery,
                sentAt = local.sentAt ?: incoming.sentAt,
                media = mergeMedia(local.media, incoming.media),
                sourceId = incoming.sourceId ?: incoming.id,
                outbox = local.outbox
            )
        }
    }

    /**
     * Drops the group's top row, since the echo's user turn is already represented by the matched
     * group.
     */
    private fun uniqueSuffix(group: List<GrokCachedTurn>, already: List<GrokCachedTurn>): List<GrokCachedTurn> =
        group.drop(1).filter { row ->
            already.none { it.kind == row.kind && it.text == row.text }
        }
}
