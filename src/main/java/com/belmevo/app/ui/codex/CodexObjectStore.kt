package com.belmevo.app.ui.codex

import java.security.MessageDigest

// 可读 Codex 对象存储。
// 拥有：观察会话身份、读模型同步、权威对象存储，以及由对象投影出的语义树。
// 它不执行文件、Shell 或 Electron 动作。
//
// 对象存储是一台纯投影机：它接收已解码的领域消息，改变 revision 驱动的权威
// 投影与 UI 展示状态，并输出语义 UI 树；观察会话、IPC 和任务步骤都留给调用方。
// 所有时间由注入的时钟 `CodexClock` 提供，不直接读 `System.currentTimeMillis()`。

class CodexObjectStore(private val clock: CodexClock) {

    // 消息与权威状态。
    private var capabilities: CodexCapabilities? = null
    private var observationId: String? = null
    private var projectionEpoch: String? = null
    private var streamEpoch: String? = null
    private var bridgeConnectionEpoch: Long = 0
    private var scope: CodexScope? = null
    private var windowId: String? = null
    private var revision: Int? = null
    private var entities: LinkedHashMap<String, CodexEntity> = LinkedHashMap()
    private var placements: MutableList<CodexPlacement> = mutableListOf()
    private var runtime: CodexRuntime? = null
    private var pendingDeltas: MutableList<CodexDelta> = mutableListOf()
    private var recoverRequested: CodexRecoverRequest? = null
    private var commandLog: MutableList<CommandLogEntry> = mutableListOf()
    private var resourceLedger: MutableList<ResourceLedgerEntry> = mutableListOf()

    // 本地 UI 观察：租约到期由时钟判定。
    private var realtime: Boolean = false

    // 按 scope 键存放的只读缓存。
    private val readonlyCache: LinkedHashMap<String, ScopeCache> = LinkedHashMap()

    // 覆盖窗口 key → 该窗口提供的实体 id 集合。
    private var coveredWindows: LinkedHashMap<String, MutableSet<String>> = LinkedHashMap()
    // live 权威覆盖窗口；仅 live 晋升时写入。
    private var liveCoveredKey: String? = null

    // 是否已建立 live turn 身份边界。
    private var liveTurnEstablished: Boolean = false

    // live 未决请求集合；快照只 ingest 不清空，只读缓存中的请求与其独立存放。
    private val liveRequests: CodexRequestMap = CodexRequestMap()

    // 最近一次已提交的增量：用于在 current revision 上比较身份字节。
    private var lastCommittedDelta: Pair<Int, String>? = null

    /** 记录能力块。 */
    fun applyCapabilities(c: CodexCapabilities) {
        this.capabilities = c
    }

    /**
     * 打开观察会话：身份变化时清空投影并从缓存水合；同一身份且投影为空时
     * 同样从缓存水合。
     */
    fun openObservation(opened: ObservationOpened) {
        // 切换前先把 live 状态写入缓存。
        persistLiveToCache()
        // sameObservation must run before setObservation, because setObservation overwrites the
        // fields it compares; swapping the two lines would make every open look like the same
        // identity.
        val sameIdentity = this.sameObservation(opened)
        this.setObservation(opened)
        if (!sameIdentity) {
            this.clearProjectionBuffers()
            this.clearLiveEntities()
            this.hydrateFromCache(opened.scope)
        } else if (this.revision == null && this.entities.isEmpty()) {
            this.hydrateFromCache(opened.scope)
        }
    }

    /** 重置观察会话：丢弃 live 投影与投影缓冲区。 */
    fun resetObservation(opened: ObservationOpened) {
        // Persisting must come before the clears; once the projection is cleared,
        // persistLiveToCache only merges live requests and would drop the entities, placements and
        // runtime.
        this.persistLiveToCache()
        this.clearLiveEntities()
        this.clearProjectionBuffers()
        this.setObservation(opened)
    }

    /**
     * 应用快照：异 scope 或尚无投影 epoch 时写入只读缓存；current epoch 内按
     * revision 与覆盖窗口分派。
     */
    fun applySnapshot(snapshot: CodexSnapshot) {
        if (this.isForeignScope(snapshot.scope)) {
            this.writeSnapshotToCache(snapshot)
            return
        }
        // With no scope yet, isForeignScope is false, so a snapshot reaches this check. With
        // projectionEpoch still null it goes to the cache, because null never equals a String
        // epoch.
        if (!this.epochEquals(snapshot.projectionEpoch)) {
            if (this.projectionEpoch != null) {
                return
            }
            this.writeSnapshotToCache(snapshot)
            return
        }
        // 旧 owner 终态在快照路径同样拒绝推进身份边界。
        if (this.isStaleOwnerTerminal(snapshot.runtime)) {
            return
        }
        val incomingKey = coveredWindowKey(snapshot.coveredWindow)
        val known = this.coveredWindows.containsKey(incomingKey)
        // A live covered window different from the incoming one means this snapshot is for another
        // window. It may add entities but must not move the revision or runtime.
        val liveMoreCurrent = this.liveCoveredKey != null && this.liveCoveredKey != incomingKey
        val sameLiveRevision = this.revision != null && this.revision == snapshot.revision
        // 同 revision 快照：已知覆盖窗口须字节一致，否则冲突；未知窗口则补入。
        if (sameLiveRevision) {
            if (known) {
                this.assertCoveredWindowBytes(incomingKey, snapshot)
            } else {
                // moveLiveMarker is false, so the live covered window and the current revision
                // stay as they were.
                this.replaceCoveredWindow(snapshot = snapshot, moveLiveMarker = false)
                this.liveRequests.ingest(snapshot.unresolvedRequests)
                this.persistLiveToCache()
            }
            return
        }
        // 另有 live 覆盖窗口时，其它窗口的快照只刷新覆盖窗口，不动 current revision。
        if (liveMoreCurrent) {
            if (known) {
                this.assertCoveredWindowBytes(incomingKey, snapshot)
            } else {
                this.replaceCoveredWindow(snapshot = snapshot, moveLiveMarker = false)
                this.liveRequests.ingest(snapshot.unresolvedRequests)
                this.persistLiveToCache()
            }
            return
        }
        // 比 current revision 更旧的快照被忽略。
        val currentRevision = this.revision
        // A snapshot at an older revision is ignored. A newer or equal one with no live marker
        // conflict replaces its window and becomes current.
        if (currentRevision != null && snapshot.revision < currentRevision) {
            return
        }
        this.replaceCoveredWindow(snapshot = snapshot, moveLiveMarker = true)
        this.liveRequests.ingest(snapshot.unresolvedRequests)
        this.adoptRuntime(
            incoming = snapshot.runtime,
            renewLiveLease = true,
            replaceLiveTurnOnNonterminal = true,
        )
        // The revision is set before drainPending so that buffered deltas whose baseRevision
        // equals the snapshot revision can chain on. For example, after snapshot revision 5, a
        // buffered delta 5→6 commits, then 6→7.
        this.revision = snapshot.revision
        this.persistLiveToCache()
        this.drainPending()
    }

    /** 应用增量：连续精确应用，间隙触发恢复。 */
    fun applyDelta(delta: CodexDelta) {
        if (this.isForeignScope(delta.scope)) {
            this.writeDeltaToCache(delta)
            return
        }
        if (!this.epochEquals(delta.projectionEpoch)) return
        if (this.revision == null) {
            this.bufferDelta(delta)
            return
        }
        // A delta at the current revision is a replay. It must match what was committed or it
        // throws projection_revision_conflict; it never advances the revision.
        if (delta.revision == this.revision!!) {
            this.assertDeltaEntityBytes(delta)
            return
        }
        // A gap is not buffered: the delta is dropped and only a recover request is recorded.
        if (delta.baseRevision != this.revision!!) {
            this.requestRecover()
            return
        }
        this.commitDelta(delta)
        this.drainPending()
    }

    /**
     * 应用 runtime：异 scope 写入只读缓存；仅 observationId 与投影 epoch 都匹配
     * 当前会话时才采纳。
     */
    fun applyRuntime(
        runtime: CodexRuntime,
        observationId: String,
        projectionEpoch: String,
        runtimeScope: CodexScope? = null,
    ) {
        // 已有 current scope 时，未带 scope 的 runtime 被忽略。
        if (this.scope != null && runtimeScope == null) return
        if (runtimeScope != null && this.isForeignScope(runtimeScope)) {
            this.writeRuntimeToCache(runtimeScope, runtime)
            return
        }
        if (this.observationId != observationId || !this.epochEquals(projectionEpoch)) return
        this.adoptRuntime(runtime, renewLiveLease = true, replaceLiveTurnOnNonterminal = false)
        this.persistLiveToCache()
    }

    /**
     * 应用请求事件：current scope 且投影未清空时写入 live 集合并晋升进缓存；
     * 异 scope、尚无会话或投影已清空时只写只读缓存。调用方传入该事件自身的 scope。
     */
    fun applyRequest(request: CodexRequest, requestScope: CodexScope) {
        // With no current scope, the request is cached under its own scope rather than applied
        // live.
        if (this.scope == null || this.isForeignScope(requestScope) || this.projectionCleared()) {
            this.writeRequestToCache(request, requestScope)
            return
        }
        this.liveRequests.apply(request)
        this.persistLiveToCache()
    }

    /**
     * 捕获请求答复草稿，使草稿绑定到原始请求身份。
     */
    fun prepareRequestAnswer(request: CodexRequest, selected: Map<String, Any>): CodexRequestDraft {
        // 投影已清空：草稿只写只读缓存，不进入 live 集合。
        val currentScope = this.scope
        // While the projection is cleared, the draft goes only into the cached clone. requestDraft
        // reads only the live set, so it returns null for such a draft.
        if (currentScope != null && this.projectionCleared()) {
            val key = scopeKey(currentScope)
            val cache = this.readonlyCache[key] ?: emptyCache()
            val clone = this.cloneCache(cache)
            val draft = clone.requests.prepareAnswer(request, selected)
            this.readonlyCache[key] = clone
            return draft
        }
        val draft = this.liveRequests.prepareAnswer(request, selected)
        this.persistLiveToCache()
        return draft
    }

    /** 返回 live 集合中该请求的当前草稿；未捕获草稿时为 null。 */
    fun requestDraft(request: CodexRequest): CodexRequestDraft? =
        this.liveRequests.getDraft(request)

    /** 仅异 scope 的 operation 写入其只读缓存。 */
    fun applyOperation(operation: CodexOperation) {
        // Operations for the current scope, or arriving before any scope, are dropped.
        if (!this.isForeignScope(operation.scope)) return
        val key = scopeKey(operation.scope)
        val cache = this.readonlyCache[key] ?: emptyCache()
        val clone = this.cloneCache(cache)
        clone.operations.add(cloneOperation(operation))
        this.readonlyCache[key] = clone
    }

    // MARK: - 租约

    /** 超出租约后把 UI 观察置为 false。 */
    fun tick(nowMs: Long? = null) {
        val current = nowMs ?: clock.now()
        val activeRuntime = this.runtime
        // tick only ever lowers realtime and never raises it. With a lease of 1000, now = 1000
        // already counts as expired.
        if (activeRuntime != null && current >= activeRuntime.leaseExpiresAtMs) {
            this.realtime = false
        }
    }

    /**
     * 本地进度槽用的执行观察。
     */
    fun executionObservation(): CodexObservationSnapshot? {
        val activeRuntime = this.runtime ?: return null
        // "waiting" counts as running, so ownerStatus reports "running" and activeTurnId is set
        // for both statuses.
        val running = setOf("running", "waiting").contains(activeRuntime.status)
        val flags: Set<String> =
            if (activeRuntime.status == "waiting" && activeRuntime.activeFlags.isEmpty()) {
                // A waiting runtime with no flags gets a synthetic "waiting" flag so that
                // consumers still see a reason.
                setOf("waiting")
            } else {
                activeRuntime.activeFlags.toSet()
            }
        val node = this.presentWorkNode()
        return CodexObservationSnapshot(
            observationState = if (isCurrentNativeEvidence(activeRuntime.evidence) &&
                activeRuntime.status != "unknown" &&
                clock.now() < activeRuntime.leaseExpiresAtMs
            ) "observing" else "reconnecting",
            status = if (running) "running" else activeRuntime.status,
            activeTurnId = if (running) activeRuntime.turnId else null,
            turnId = activeRuntime.turnId,
            ownerId = activeRuntime.ownerId,
            generationId = activeRuntime.ownerGeneration,
            connectionEpoch = bridgeConnectionEpoch,
            activeFlags = flags,
            workDisplay = CodexWorkDisplay(
                visible = node != null,
                title = node?.text,
            ),
        )
    }

    /** Deep copy of the store's public state. Unlike executionObservation(),
     * this exposes the authoritative projection as stored. */
    fun snapshotState(): ObjectStoreState = ObjectStoreState(
        observationId = this.observationId,
        projectionEpoch = this.projectionEpoch,
        streamEpoch = this.streamEpoch,
        revision = this.revision,
        entities = this.cloneEntities(this.entities),
        placements = this.placements.map { clonePlacement(it) },
        runtime = this.runtime?.let { cloneRuntime(it) },
        realtime = this.realtime,
        capabilities = this.capabilities,
        pendingDeltas = this.pendingDeltas.toList(),
        recoverRequested = this.recoverRequested,
        commandLog = this.commandLog.map { it.copy(target = it.target.toMutableMap()) },
        resourceLedger = this.resourceLedger.map { it.copy() },
        unresolvedRequests = this.liveRequests.unresolvedMap(),
    )

    // MARK: - 语义树

    fun renderTree(): List<SemanticNode> {
        val nodes = mutableListOf<SemanticNode>()
        var displayedAgentWork = false
        for (placement in this.placements) {
            // Only the first workingSummary placement yields the work node; later ones are
            // skipped, so at most one work node appears.
            if (placement.placement == "workingSummary") {
                if (!displayedAgentWork) {
                    this.presentWorkNode()?.let { nodes.add(it) }
                    displayedAgentWork = true
                }
                continue
            }
            // A placement whose entity is missing is skipped rather than rendered empty.
            val entity = this.entities[placement.entityId] ?: continue
            nodes.add(
                SemanticNode(
                    type = entity.kind,
                    key = entity.id,
                    orderKey = placement.orderKey,
                    placement = placement.placement,
                    text = entity.publicFields["text"] as? String,
                    status = entity.publicFields["status"] as? String,
                    enabledActions = observerEnabledActions(),
                    expanded = entity.publicFields["expanded"] as? Boolean,
                ),
            )
        }
        // With no workingSummary placement, the work node is appended after all placed entities.
        // Request nodes always come last.
        if (!displayedAgentWork) {
            this.presentWorkNode()?.let { nodes.add(it) }
        }
        nodes.addAll(this.presentRequestNodes())
        return nodes
    }

    // MARK: - 投影内部工具

    private fun setObservation(opened: ObservationOpened) {
        this.bridgeConnectionEpoch = opened.bridgeConnectionEpoch
        this.observationId = opened.observationId
        this.projectionEpoch = opened.projectionEpoch
        this.streamEpoch = opened.streamEpoch
        this.scope = opened.scope
        this.windowId = opened.window.windowId
    }

    // 同一观察身份：observationId、投影 epoch、流 epoch 与 scope 都一致。
    private fun sameObservation(opened: ObservationOpened): Boolean {
        val current = this.scope
        return this.observationId == opened.observationId &&
            this.epochEquals(opened.projectionEpoch) &&
            this.streamEpoch == opened.streamEpoch &&
            current != null &&
            scopesEqual(current, opened.scope)
    }

    // 已有 current scope 且候选 scope 与之不同。
    private fun isForeignScope(candidate: CodexScope): Boolean {
        val current = this.scope
        return current != null && !scopesEqual(candidate, current)
    }

    /**
     * 已建立 live turn 后，来自其它 turn 且不处于 live 状态的 runtime
     * 视为旧 owner 终态。
     */
    private fun isStaleOwnerTerminal(incoming: CodexRuntime?): Boolean {
        if (!this.liveTurnEstablished) return false
        val current = this.runtime
        if (incoming == null || current == null) return false
        if (sameLiveTurn(current, incoming)) return false
        return !isLiveRuntimeStatus(incoming.status)
    }

    private fun epochEquals(candidate: String): Boolean =
        this.projectionEpoch == candidate

    /**
     * 采纳 runtime：已建立 live turn 时，只接受同一 turn，或在允许替换时接受
     * live 状态的新 turn。同 owner 且未续租时保留原租约。
     */
    private fun adoptRuntime(
        incoming: CodexRuntime?,
        renewLiveLease: Boolean,
        replaceLiveTurnOnNonterminal: Boolean,
    ) {
        if (incoming == null) {
            this.runtime = null
            this.realtime = false
            this.liveTurnEstablished = false
            return
        }
        val current = this.runtime
        // Once a live turn is established, a runtime from another turn is rejected unless the
        // caller allows replacement and its status is live. Snapshots allow this; applyRuntime
        // does not.
        if (
            this.liveTurnEstablished &&
            current != null &&
            !sameLiveTurn(current, incoming) &&
            !(replaceLiveTurnOnNonterminal && isLiveRuntimeStatus(incoming.status))
        ) {
            return
        }
        val acceptedLiveEvidence = renewLiveLease && isCurrentNativeEvidence(incoming.evidence)
        // Same owner without accepted native evidence keeps the stored lease and leaves realtime
        // unchanged. For example, a lease of 5000 stays at 5000 even if incoming says 9000.
        if (!acceptedLiveEvidence && current != null && sameOwner(current, incoming)) {
            this.runtime = incoming.copy(
                leaseExpiresAtMs = current.leaseExpiresAtMs,
                activeFlags = incoming.activeFlags.toList(),
            )
            this.liveTurnEstablished = true
            return
        }
        this.runtime = cloneRuntime(incoming)
        this.liveTurnEstablished = true
        // realtime needs all of renewLiveLease, current native evidence, an unexpired lease and a
        // live status; any one missing sets it false.
        this.realtime = acceptedLiveEvidence &&
            clock.now() < incoming.leaseExpiresAtMs &&
            isLiveRuntimeStatus(incoming.status)
    }

    /**
     * 工作槽实体：当前 runtime 有 turnId 时只取该 turn 的工作摘要，绝不回退到
     * 其它 turn；turnId 为 null 时取放置顺序中的最后一个。
     */
    private fun chooseWorkEntity(): CodexEntity? {
        val workPlacements = this.placements.filter { it.placement == "workingSummary" }
        val activeTurnId = this.runtime?.turnId
        if (activeTurnId != null) {
            // When the runtime names a turn, a summary from another turn is never shown; the
            // result is null even if older summaries exist.
            return workPlacements
                .mapNotNull { this.entities[it.entityId] }
                .firstOrNull { it.turnId == activeTurnId }
        }
        var chosen: CodexEntity? = null
        for (placement in workPlacements) {
            this.entities[placement.entityId]?.let { chosen = it } // 稳定终值
        }
        return chosen
    }

    // MARK: - 语义树生成

    // 请求节点由 live 未决请求集合投影，与运行时活跃状态解耦，以请求 id 为稳定身份。
    // 异 scope 或只读的请求只写只读缓存，不会进入该集合。
    private fun presentRequestNodes(): List<SemanticNode> =
        this.liveRequests
            .unresolvedMap()
            .map { (id, request) ->
                val requestKind = if (request.blocking) "approval" else "question"
                SemanticNode(
                    type = requestKind,
                    key = id,
                    orderKey = id,
                    placement = requestKind,
                    enabledActions = observerEnabledActions(),
                )
            }

    private fun presentWorkNode(): SemanticNode? {
        val status = this.runtime
        // 只呈现当前 turn 自己的摘要；turnId 为 null 时回落到最后一个可呈现摘要。
        val rep = this.chooseWorkEntity()
        val childProgress = hasWaitingFlags(status, rep)
        val musicFallback = workSlotStatus(status, this.realtime, childProgress)
        val shouldMove = this.realtime && status?.status == "running" && !childProgress

        val summaryText = rep?.let { publicSummaryText(it) }
        // With no summary and a non-live status, no work node is rendered. A null runtime is
        // treated as "idle".
        if (summaryText == null && !isLiveRuntimeStatus(status?.status ?: "idle")) return null

        val summaryPlacement = rep?.let { entity ->
            this.placements.firstOrNull { it.entityId == entity.id && it.placement == "workingSummary" }
        }
        val displayKind = if (summaryText != null && rep != null) rep.kind else "workingFallback"
        // entityId is the constant "workingSummary", so the node keeps one identity across turns
        // and summaries.
        return SemanticNode(
            type = displayKind,
            key = "workingSummary",
            orderKey = summaryPlacement?.orderKey ?: "workingSummary",
            placement = "workingSummary",
            text = summaryText,
            status = musicFallback,
            animating = shouldMove,
            enabledActions = observerEnabledActions(),
        )
    }

    // MARK: - 缓冲区与 live 投影

    // 清空待应用增量、恢复请求、current revision 与最近提交的增量。
    private fun clearProjectionBuffers() {
        this.pendingDeltas = mutableListOf()
        this.recoverRequested = null
        this.revision = null
        this.lastCommittedDelta = null
    }

    // 清空 live 投影、覆盖窗口、runtime、UI 观察、live turn 边界与 live 请求集合。
    private fun clearLiveEntities() {
        this.entities = LinkedHashMap()
        this.placements = mutableListOf()
        this.runtime = null
        this.realtime = false
        this.coveredWindows = LinkedHashMap()
        this.liveCoveredKey = null
        this.liveTurnEstablished = false
        this.liveRequests.clear()
    }

    // 覆盖窗口整体替换：先移除此前由该窗口提供的实体与放置，再落入快照全量。
    // moveLiveMarker 为 true 时把该窗口标为 live 覆盖窗口。
    private fun replaceCoveredWindow(snapshot: CodexSnapshot, moveLiveMarker: Boolean) {
        val key = coveredWindowKey(snapshot.coveredWindow)
        val replaced: Set<String> = this.coveredWindows[key] ?: mutableSetOf()
        // Entities previously supplied by this window are removed even if the snapshot no longer
        // includes them; this is how a window drops deleted entities.
        for (id in replaced) this.entities.remove(id)
        this.placements = this.placements.filter { !replaced.contains(it.entityId) }.toMutableList()
        for (entity in snapshot.entities) this.entities[entity.id] = cloneEntity(entity)
        val returned = snapshot.entities.map { it.id }.toMutableSet()
        // Placements of returned ids are removed from every window first, so an entity that moves
        // between windows ends up with exactly one placement, the snapshot's.
        this.placements = this.placements.filter { !returned.contains(it.entityId) }.toMutableList()
        this.placements.addAll(snapshot.placements.map { clonePlacement(it) })
        this.coveredWindows[key] = returned
        if (moveLiveMarker) this.liveCoveredKey = key
    }

    // 按顺序应用 upsert、remove 与放置；live 覆盖窗口的实体集合随之更新。
    private fun commitDelta(delta: CodexDelta) {
        for (entity in delta.upserts) {
            this.entities[entity.id] = mergeEntity(existing = this.entities[entity.id], incoming = entity)
        }
        for (removal in delta.removes) {
            val existing = this.entities[removal.id]
            // A remove applies only when its version matches the stored entity; a stale or unknown
            // remove is skipped.
            if (existing == null || existing.version != removal.version) continue
            this.entities.remove(removal.id)
            this.placements = this.placements.filter { it.entityId != removal.id }.toMutableList()
        }
        for (placement in delta.placements) {
            // Placements are keyed by entityId: each entity holds at most one placement, and a
            // delta placement replaces the existing one.
            val index = this.placements.indexOfFirst { it.entityId == placement.entityId }
            if (index >= 0) {
                this.placements[index] = clonePlacement(placement)
            } else {
                this.placements.add(clonePlacement(placement))
            }
        }
        val liveKey = this.liveCoveredKey
        // Only the live covered window tracks delta membership; other windows keep their snapshot
        // sets until replaced.
        if (liveKey != null) {
            val set: MutableSet<String> = this.coveredWindows[liveKey] ?: mutableSetOf()
            for (entity in delta.upserts) set.add(entity.id)
            for (removal in delta.removes) set.remove(removal.id)
            this.coveredWindows[liveKey] = set
        }
        this.revision = delta.revision
        // The identity bytes are kept so that a replay of this exact revision can be checked
        // without recomparing every entity.
        this.lastCommittedDelta = Pair(delta.revision, deltaIdentityBytes(delta))
        this.persistLiveToCache()
    }

    // 最多缓冲 32 条待应用增量；溢出时丢弃最旧一条并请求恢复。
    private fun bufferDelta(delta: CodexDelta) {
        // The cap is 32. A 33rd buffered delta evicts the oldest, which leaves a gap, hence the
        // recover request.
        if (this.pendingDeltas.size >= 32) {
            this.pendingDeltas.removeAt(0)
            this.requestRecover()
        }
        this.pendingDeltas.add(delta)
    }

    // 反复应用可衔接的缓冲增量直到无进展；其它 epoch 的增量被丢弃，仍有剩余时请求恢复。
    private fun drainPending() {
        var progressed = true
        while (progressed) {
            progressed = false
            val next = mutableListOf<CodexDelta>()
            for (delta in this.pendingDeltas) {
                // Deltas from another epoch are dropped from the buffer, not kept.
                if (!this.epochEquals(delta.projectionEpoch)) continue
                // Without a current revision nothing can chain, so the whole buffer is kept as is.
                if (this.revision == null) {
                    next.add(delta)
                    continue
                }
                // A buffered replay of the current revision is checked and dropped, and counts as
                // progress.
                if (delta.revision == this.revision!!) {
                    this.assertDeltaEntityBytes(delta)
                    progressed = true
                    continue
                }
                // A buffered delta older than the current revision is already covered and dropped.
                if (delta.revision < this.revision!!) continue
                if (delta.baseRevision != this.revision!!) {
                    next.add(delta)
                    continue
                }
                this.commitDelta(delta)
                progressed = true
            }
            this.pendingDeltas = next
        }
        // Leftovers after a full pass mean a gap, so recovery is requested. With no revision the
        // buffer waits for a snapshot instead.
        if (this.revision != null && this.pendingDeltas.isNotEmpty()) this.requestRecover()
    }

    // 同 epoch、同 `afterRevision` 的恢复请求只记录一次。
    private fun requestRecover() {
        // With no projection epoch there is nothing to recover against, so nothing is logged. A
        // null revision is requested as afterRevision 0.
        val epoch = this.projectionEpoch ?: return
        val afterRevision = this.revision ?: 0
        val existing = this.recoverRequested
        // The dedupe keeps repeated gaps at one revision from logging repeated read commands.
        if (existing != null && existing.projectionEpoch == epoch && existing.afterRevision == afterRevision) {
            return
        }
        this.recoverRequested = CodexRecoverRequest(projectionEpoch = epoch, afterRevision = afterRevision)
        this.commandLog.add(
            CommandLogEntry(
                kind = "read",
                target = mapOf(
                    "projectionEpoch" to epoch,
                    "afterRevision" to afterRevision,
                ),
            ),
        )
    }

    // 已知覆盖窗口的重放快照必须与已存的实体与放置逐字节一致。
    private fun assertCoveredWindowBytes(windowKey: String, snapshot: CodexSnapshot) {
        val windowEntityIds = this.coveredWindows[windowKey] ?: mutableSetOf()
        val storedEntities = windowEntityIds.mapNotNull { this.entities[it] }
        val storedPlacements = this.placements.filter { windowEntityIds.contains(it.entityId) }
        if (recordsBytes(storedEntities, storedPlacements) !=
            recordsBytes(snapshot.entities, snapshot.placements)
        ) {
            // A mismatch throws to the caller; no state has been changed by this check.
            throw IllegalStateException("projection_revision_conflict")
        }
    }

    // current revision 的重放增量：紧邻已提交增量时比较身份字节，
    // 否则逐项比较实体与放置。
    private fun assertDeltaEntityBytes(delta: CodexDelta) {
        val last = this.lastCommittedDelta
        // The fast path applies only to the most recently committed revision; otherwise each
        // upsert and placement must equal the stored one.
        if (last != null && last.first == delta.revision) {
            if (last.second != deltaIdentityBytes(delta)) {
                throw IllegalStateException("projection_revision_conflict")
            }
            return
        }
        for (entity in delta.upserts) {
            val existing = this.entities[entity.id]
            // An append upsert carries only a fragment, so the stored text must end with it.
            val mismatch = if (existing != null && streamModeOf(entity) == "append") {
                !entityText(existing).endsWith(entityText(entity))
            } else {
                existing == null || entityBytes(existing) != entityBytes(entity)
            }
            if (mismatch) {
                throw IllegalStateException("projection_revision_conflict")
            }
        }
        for (placement in delta.placements) {
            val existing = this.placements.firstOrNull { it.entityId == placement.entityId }
            if (existing == null || payloadDigest(existing) != payloadDigest(placement)) {
                throw IllegalStateException("projection_revision_conflict")
            }
        }
    }

    // 投影已清空：无 current revision 且无实体。
    private fun projectionCleared(): Boolean =
        this.revision == null && this.entities.isEmpty()

    // MARK: - 按 scope 的只读缓存

    private fun writeRequestToCache(request: CodexRequest, requestScope: CodexScope) {
        val key = scopeKey(requestScope)
        val cache = this.readonlyCache[key] ?: emptyCache()
        val clone = this.cloneCache(cache)
        clone.requests.apply(request)
        this.readonlyCache[key] = clone
    }

    // 投影未清空时把 current scope 的 live 状态完整写入其缓存（保留缓存中的 operations）；
    // 投影已清空时只把非空的 live 请求合并进缓存。
    private fun persistLiveToCache() {
        val currentScope = this.scope ?: return
        if (!this.projectionCleared()) {
            val cache = this.readonlyCache[scopeKey(currentScope)]
            // The cache entry is rebuilt from live state, and only operations are carried over
            // from the previous entry.
            this.readonlyCache[scopeKey(currentScope)] = ScopeCache(
                entities = this.cloneEntities(this.entities),
                placements = this.placements.map { clonePlacement(it) }.toMutableList(),
                coveredWindows = this.cloneCovered(this.coveredWindows),
                runtime = this.runtime?.let { cloneRuntime(it) },
                requests = this.liveRequests.clone(),
                operations = cache?.operations?.map { cloneOperation(it) }?.toMutableList()
                    ?: mutableListOf(),
            )
            return
        }
        // In the cleared state an empty live request set writes nothing, so an existing cache
        // entry keeps its entities.
        if (!this.liveRequests.isEmpty()) {
            val cache = this.readonlyCache[scopeKey(currentScope)]
            if (cache == null) {
                val fresh = emptyCache()
                fresh.requests = this.liveRequests.clone()
                this.readonlyCache[scopeKey(currentScope)] = fresh
            } else {
                val clone = this.cloneCache(cache)
                clone.requests.mergeFrom(this.liveRequests)
                this.readonlyCache[scopeKey(currentScope)] = clone
            }
        }
    }

    // 从该 scope 的缓存水合 live 投影；无缓存时清空 live 投影。
    private fun hydrateFromCache(scope: CodexScope) {
        val cache = this.readonlyCache[scopeKey(scope)]
        if (cache == null) {
            this.clearLiveEntities()
            this.realtime = false
            return
        }
        this.entities = this.cloneEntities(cache.entities)
        this.placements = cache.placements.map { clonePlacement(it) }.toMutableList()
        this.coveredWindows = this.cloneCovered(cache.coveredWindows)
        // The cached runtime is restored, but realtime stays false until a runtime with current
        // native evidence arrives.
        this.runtime = cache.runtime?.let { cloneRuntime(it) }
        this.realtime = false
        // Hydrated data never counts as live authority. The next snapshot can then take the live
        // marker, and a runtime from any turn can be adopted.
        this.liveCoveredKey = null // 缓存不构成 live 权威
        this.liveTurnEstablished = false
        // live 请求集合由缓存中的请求替换。
        this.liveRequests.replaceFrom(cache.requests)
    }

    private fun cloneCache(cache: ScopeCache): ScopeCache = ScopeCache(
        entities = this.cloneEntities(cache.entities),
        placements = cache.placements.map { clonePlacement(it) }.toMutableList(),
        coveredWindows = this.cloneCovered(cache.coveredWindows),
        runtime = cache.runtime?.let { cloneRuntime(it) },
        requests = cache.requests.clone(),
        operations = cache.operations.map { cloneOperation(it) }.toMutableList(),
    )

    private fun writeDeltaToCache(delta: CodexDelta) {
        val key = scopeKey(delta.scope)
        val cache = this.readonlyCache[key] ?: emptyCache()
        val clone = this.cloneCache(cache)
        for (entity in delta.upserts) {
            // Cached deltas carry no revision check, so they are merged in arrival order. Covered
            // window membership is not updated here.
            clone.entities[entity.id] = mergeEntity(existing = clone.entities[entity.id], incoming = entity)
        }
        for (removal in delta.removes) {
            val existing = clone.entities[removal.id]
            if (existing == null || existing.version != removal.version) continue
            clone.entities.remove(removal.id)
            clone.placements = clone.placements.filter { it.entityId != removal.id }.toMutableList()
        }
        for (placement in delta.placements) {
            val index = clone.placements.indexOfFirst { it.entityId == placement.entityId }
            if (index >= 0) {
                clone.placements[index] = clonePlacement(placement)
            } else {
                clone.placements.add(clonePlacement(placement))
            }
        }
        this.readonlyCache[key] = clone
    }

    private fun writeRuntimeToCache(scope: CodexScope, runtime: CodexRuntime) {
        val key = scopeKey(scope)
        val cache = this.readonlyCache[key] ?: emptyCache()
        val clone = this.cloneCache(cache)
        clone.runtime = cloneRuntime(runtime)
        this.readonlyCache[key] = clone
    }

    // 快照按 coveredWindow 整体替换该窗口在缓存中的实体与放置；runtime 取快照值，
    // requests 合并快照中的未决请求，operations 保留原值。
    private fun writeSnapshotToCache(snapshot: CodexSnapshot) {
        val key = scopeKey(snapshot.scope)
        val cache = this.readonlyCache[key] ?: emptyCache()
        val windowKey = coveredWindowKey(snapshot.coveredWindow)
        val replaced: Set<String> = cache.coveredWindows[windowKey] ?: mutableSetOf()
        val entities = this.cloneEntities(cache.entities)
        for (id in replaced) entities.remove(id)
        for (entity in snapshot.entities) entities[entity.id] = cloneEntity(entity)
        val returned = snapshot.entities.map { it.id }.toMutableSet()
        // Both sets are excluded so that moved entities keep only the snapshot's placement, as in
        // replaceCoveredWindow.
        var placements = cache.placements.filter { !replaced.contains(it.entityId) && !returned.contains(it.entityId) }
            .map { clonePlacement(it) }
            .toMutableList()
        placements.addAll(snapshot.placements.map { clonePlacement(it) })
        val coveredWindows = this.cloneCovered(cache.coveredWindows)
        coveredWindows[windowKey] = returned
        val requests = cache.requests.clone()
        requests.ingest(snapshot.unresolvedRequests)
        val operations = cache.operations.map { cloneOperation(it) }.toMutableList()
        // The cached runtime is replaced outright, including by null when the snapshot has none.
        val runtime = snapshot.runtime?.let { cloneRuntime(it) }
        this.readonlyCache[key] = ScopeCache(
            entities = entities,
            placements = placements,
            coveredWindows = coveredWindows,
            runtime = runtime,
            requests = requests,
            operations = operations,
        )
    }

    private fun cloneEntities(source: Map<String, CodexEntity>): LinkedHashMap<String, CodexEntity> {
        val out = LinkedHashMap<String, CodexEntity>(source.size)
        for ((key, value) in source) out[key] = cloneEntity(value)
        return out
    }

    private fun cloneCovered(source: Map<String, Set<String>>): LinkedHashMap<String, MutableSet<String>> {
        val out = LinkedHashMap<String, MutableSet<String>>(source.size)
        // Sets are copied because commitDelta mutates the live window set in place; sharing would
        // leak live changes into the cache.
        for ((key, value) in source) out[key] = value.toMutableSet()
        return out
    }
}

/*
 * Helpers for a per-scope observer store that build flat string identities for scopes, requests
 * and coverage windows, copy and merge stored records, and derive runtime waiting and work-slot
 * status. The digest helpers share one path: payloadDigest turns a value into plain maps and lists
 * with toJsonish, writes it as key-sorted JSON with stableJson, then hashes the UTF-8 bytes with
 * SHA-256. Equal content therefore hashes the same whatever its map insertion order. The only
 * shared state is the read-only WAITING_FLAGS set.
 */


/**
 * Pure, platform-independent helpers for the Codex observer object store: scope and
 * request identities, structured answer encoding, entity merging, runtime status
 * derivation and stable JSON digests.
 */

const val CODEX_OBSERVER_CONTRACT_VERSION = "codex-observer-contract/1"

/** Upper bound on the buffered pending deltas per scope. */
const val MAX_PENDING_DELTAS = 32

/**
 * Both hasWaitingFlags checks use this set: the runtime's own activeFlags and the entity's public
 * activeFlags field.
 */
private val WAITING_FLAGS: Set<String> = setOf("waitingOnApproval", "waitingOnUserInput")

/**
 * Compares the same six fields, in the same order, that scopeKey joins, so scopes equal here
 * always produce equal keys. The two must change together.
 */
fun scopesEqual(a: CodexScope, b: CodexScope): Boolean =
    a.quanemexAccountId == b.quanemexAccountId &&
        a.sourceDeviceId == b.sourceDeviceId &&
        a.engine == b.engine &&
        a.codexAccountBinding == b.codexAccountBinding &&
        a.runtimeKind == b.runtimeKind &&
        a.threadId == b.threadId

/**
 * Stable identity for one question within a request. Uses
 * `sourceItemId + questionIndex` when the request carries both, falling back to the
 * namespace + request id otherwise.
 */
fun requestKey(request: CodexRequest): String {
    // The NUL separator keeps parts from running together, so id "a1" with index 2 cannot collide
    // with id "a" and index 12.
    val sourceItemId = request.sourceItemId
    val questionIndex = request.questionIndex
    return if (!sourceItemId.isNullOrEmpty() && questionIndex != null) {
        "$sourceItemId\u0000$questionIndex"
    } else {
        "${request.namespace}\u0000${request.requestId}"
    }
}

/**
 * Encode a `{questionKey: string | list<string>}` answer map into the
 * `list<string>`-per-question shape.
 */
fun encodeStructuredAnswers(selected: Map<String, Any>): Map<String, List<String>> {
    // LinkedHashMap keeps the questions in their input order.
    val out = LinkedHashMap<String, List<String>>()
    for ((key, value) in selected) {
        // For example, {"q1": "yes", "q2": ["a", 3]} becomes {"q1": ["yes"], "q2": ["a", "3"]}.
        // Each element is turned into text with toString.
        out[key] = when (value) {
            is List<*> -> value.map { it.toString() }
            else -> listOf(value.toString())
        }
    }
    return out
}

/**
 * The actions Android enables out of the wired set: `review` and `undo` always stay
 * disabled (compared case-insensitively).
 */
fun observerEnabledActions(wired: Collection<String> = emptyList()): List<String> =
    wired.filter { action ->
        !action.equals("review", ignoreCase = true) && !action.equals("undo", ignoreCase = true)
    }

/** A stable digest of an arbitrary diagnostic payload. */
fun payloadDigest(payload: Any?): String {
    // SHA-256 runs over the canonical JSON text, so structurally equal payloads always give the
    // same digest.
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(stableJson(toJsonish(payload)).toByteArray(Charsets.UTF_8))
    // Masking with 0xff stops negative bytes from sign-extending, so each byte prints as exactly
    // two lowercase hex digits, 64 characters in all.
    return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

/**
 * Joins the scope fields with NUL into one string that can serve as a map key. The field order
 * matches scopesEqual.
 */
internal fun scopeKey(scope: CodexScope): String =
    listOf(
        scope.quanemexAccountId,
        scope.sourceDeviceId,
        scope.engine,
        scope.codexAccountBinding,
        scope.runtimeKind,
        scope.threadId,
    ).joinToString("\u0000")

/** A stable identity for a complete-window coverage `[orderKey, sequenceId]` witness. */
internal fun coveredWindowKey(window: Pair<String, String>): String =
    "${window.first}\u0000${window.second}"

/**
 * The publicFields map is copied one level deep, so adding or removing keys on the copy leaves the
 * original map alone. Nested values stay shared.
 */
internal fun cloneEntity(entity: CodexEntity): CodexEntity =
    entity.copy(publicFields = LinkedHashMap(entity.publicFields))

internal fun clonePlacement(placement: CodexPlacement): CodexPlacement = placement.copy()

internal fun cloneRuntime(runtime: CodexRuntime): CodexRuntime =
    runtime.copy(activeFlags = runtime.activeFlags.toList())

/**
 * Each map { it } call builds a new list that holds the same element references.
 */
internal fun cloneRequest(request: CodexRequest): CodexRequest =
    request.copy(
        questions = request.questions?.map { it },
        availableDecisions = request.availableDecisions?.map { it },
        resolved = request.resolved?.copy(),
    )

/**
 * Each question's answer list is copied, so changing a cloned draft's lists does not touch the
 * original.
 */
internal fun cloneDraft(draft: CodexRequestDraft): CodexRequestDraft =
    CodexRequestDraft(draft.answers.mapValues { (_, answers) -> answers.toList() })

internal fun cloneOperation(operation: CodexOperation): CodexOperation =
    operation.copy(scope = operation.scope.copy())

/** The entity's `streamMode` field, only when it is `append` or `replace`. */
private fun streamModeOf(entity: CodexEntity): String? {
    // Any other value, or a missing or non-string field, counts as no mode.
    val mode = entity.publicFields["streamMode"] as? String
    return if (mode == "append" || mode == "replace") mode else null
}

private fun entityText(entity: CodexEntity): String =
    entity.publicFields["text"] as? String ?: ""

/**
 * Merge an incoming entity over the existing one: an `append` stream concatenates text,
 * an `append` never overrides a `replace`, and a known `expanded` flag is kept when the
 * incoming entity lacks one.
 */
internal fun mergeEntity(existing: CodexEntity?, incoming: CodexEntity): CodexEntity {
    // With no stored entity, the incoming entity is stored as a copy.
    if (existing == null) {
        return cloneEntity(incoming)
    }
    val incomingMode = streamModeOf(incoming)
    val existingMode = streamModeOf(existing)
    // A stored replace beats a later append. The whole incoming entity is dropped, including its
    // other fields, and the existing entity is returned as a copy.
    if (incomingMode == "append" && existingMode == "replace") {
        return cloneEntity(existing)
    }
    // Incoming fields are the base, so the incoming entity wins every key that is not adjusted
    // below.
    val fields = LinkedHashMap(incoming.publicFields)
    if (incomingMode == "append") {
        // For example, stored text "Hel" plus appended "lo" gives "Hello". A missing or non-string
        // text counts as empty.
        fields["text"] = entityText(existing) + entityText(incoming)
    }
    val expanded = existing.publicFields["expanded"]
    // The stored Boolean is kept only when the incoming entity's expanded value is absent or null.
    // An explicit incoming value wins.
    if (expanded is Boolean && fields["expanded"] == null) {
        fields["expanded"] = expanded
    }
    // Id, version and every other non-field property come from the incoming entity.
    return incoming.copy(publicFields = fields)
}

/**
 * A value that is not a list gives an empty list, and elements that are not strings are dropped.
 */
private fun stringFlags(value: Any?): List<String> =
    (value as? List<*>)?.mapNotNull { it as? String } ?: emptyList()

internal fun isCurrentNativeEvidence(evidence: String?): Boolean =
    evidence == "native-snapshot" || evidence == "native-event"

internal fun sameOwner(a: CodexRuntime, b: CodexRuntime): Boolean =
    a.ownerId == b.ownerId && a.ownerGeneration == b.ownerGeneration

/**
 * This is sameOwner with the turn id added.
 */
internal fun sameLiveTurn(a: CodexRuntime, b: CodexRuntime): Boolean =
    a.turnId == b.turnId && a.ownerId == b.ownerId && a.ownerGeneration == b.ownerGeneration

internal fun isLiveRuntimeStatus(status: String?): Boolean =
    status == "running" || status == "waiting" || status == "unknown"

/**
 * With no runtime, the result is always false, even when the entity itself carries waiting flags.
 */
internal fun hasWaitingFlags(runtime: CodexRuntime?, entity: CodexEntity?): Boolean {
    if (runtime == null) {
        return false
    }
    if (runtime.status == "waiting") {
        return true
    }
    if (runtime.activeFlags.any { it in WAITING_FLAGS }) {
        return true
    }
    if (entity != null && stringFlags(entity.publicFields["activeFlags"]).any { it in WAITING_FLAGS }) {
        return true
    }
    return false
}

/** The entity's non-empty `text`, else its non-empty `summary`, else null. */
internal fun publicSummaryText(entity: CodexEntity): String? {
    // Non-empty text comes first. An empty or non-string text falls through to summary.
    val text = entity.publicFields["text"]
    if (text is String && text.isNotEmpty()) {
        return text
    }
    val summary = entity.publicFields["summary"]
    if (summary is String && summary.isNotEmpty()) {
        return summary
    }
    return null
}

/** Derive the active-work slot status: `idle`, `paused` or `working`. */
internal fun workSlotStatus(runtime: CodexRuntime?, realtime: Boolean, waiting: Boolean): String {
    // Outcomes: running with realtime and not waiting gives working; any other running gives
    // paused; waiting or unknown gives paused; every other status, or no runtime, gives idle.
    if (runtime == null) {
        return "idle"
    }
    if (runtime.status == "running") {
        return if (realtime && !waiting) "working" else "paused"
    }
    if (runtime.status != "waiting" && runtime.status != "unknown") {
        return "idle"
    }
    return "paused"
}

/**
 * Returns the hex digest of the entity's canonical JSON, not raw bytes.
 */
internal fun entityBytes(entity: CodexEntity): String = payloadDigest(entity)

/**
 * Only upserts, removes and placements go into the digest, so other delta properties do not change
 * its identity.
 */
internal fun deltaIdentityBytes(delta: CodexDelta): String =
    payloadDigest(
        mapOf(
            "upserts" to delta.upserts,
            "removes" to delta.removes,
            "placements" to delta.placements,
        ),
    )

/**
 * Entities are keyed by id and placements by entityId. A later duplicate overwrites an earlier
 * one, and since keys are sorted during serialisation, the input order of distinct records does
 * not affect the digest.
 */
internal fun recordsBytes(entities: List<CodexEntity>, placements: List<CodexPlacement>): String {
    val entityMap = LinkedHashMap<String, CodexEntity>()
    for (entity in entities) {
        entityMap[entity.id] = entity
    }
    val placementMap = LinkedHashMap<String, CodexPlacement>()
    for (placement in placements) {
        placementMap[placement.entityId] = placement
    }
    return payloadDigest(mapOf("entities" to entityMap, "placements" to placementMap))
}

/** Convert a value into plain maps, lists, strings, numbers and booleans. */
private fun toJsonish(value: Any?): Any? {
    // Plain values pass through unchanged, and only Number is reformatted later by jsonNumber.
    if (value == null || value is Boolean || value is String || value is Number) {
        return value
    }
    // Known record types map to fixed field sets. Any other unrecognised object becomes its
    // toString text.
    return when (value) {
        is CodexEntity -> entityJson(value)
        is CodexPlacement -> mapOf(
            "entityId" to value.entityId,
            "orderKey" to value.orderKey,
            "placement" to value.placement,
        )
        is CodexEntityRemove -> mapOf(
            "id" to value.id,
            "version" to value.version,
        )
        is Map<*, *> -> {
            val out = LinkedHashMap<String, Any?>()
            for ((key, item) in value) {
                // Entries whose keys are not strings are dropped.
                if (key is String) {
                    out[key] = toJsonish(item)
                }
            }
            out
        }
        is List<*> -> value.map { toJsonish(it) }
        else -> value.toString()
    }
}

/**
 * turnId, parentId and childId are left out when null rather than written as null.
 */
private fun entityJson(entity: CodexEntity): Map<String, Any?> {
    val out = LinkedHashMap<String, Any?>()
    out["id"] = entity.id
    out["kind"] = entity.kind
    out["version"] = entity.version
    entity.turnId?.let { out["turnId"] = it }
    out["placement"] = entity.placement
    out["publicFields"] = toJsonish(entity.publicFields)
    entity.parentId?.let { out["parentId"] = it }
    entity.childId?.let { out["childId"] = it }
    return out
}

/** Serialize to JSON with object keys sorted, so equal values always give equal text. */
private fun stableJson(value: Any?): String = when (value) {
    // Map entries with string keys are sorted by key, so maps holding the same entries give
    // identical text. Lists keep their order.
    null -> "null"
    is Boolean -> value.toString()
    is Number -> jsonNumber(value)
    is String -> jsonString(value)
    is Map<*, *> -> "{" + value.entries
        .mapNotNull { (key, item) -> (key as? String)?.let { it to stableJson(item) } }
        .sortedBy { it.first }
        .joinToString(",") { (key, json) -> jsonString(key) + ":" + json } + "}"
    is List<*> -> "[" + value.joinToString(",") { stableJson(it) } + "]"
    else -> jsonString(value.toString())
}

/** Finite whole numbers print without a fraction; everything else uses its own text. */
private fun jsonNumber(value: Number): String {
    // For example, 3.0 prints "3" and 2.5 prints "2.5". NaN is not finite, so it prints as "NaN".
    // 1e20 saturates toLong, fails the round-trip check and prints "1.0E20".
    val doubleValue = value.toDouble()
    if (doubleValue.isFinite()) {
        val longValue = doubleValue.toLong()
        if (doubleValue == longValue.toDouble()) {
            return longValue.toString()
        }
    }
    return value.toString()
}

private fun jsonString(value: String): String {
    val builder = StringBuilder(value.length + 2)
    builder.append('"')
    for (c in value) {
        when (c) {
            '\t' -> builder.append("\\t")
            '\n' -> builder.append("\\n")
            '\r' -> builder.append("\\r")
            '"' -> builder.append("\\\"")
            '\\' -> builder.append("\\\\")
            else -> if (c < ' ') {
                builder.append("\\u%04x".format(c.code))
            } else {
                builder.append(c)
            }
        }
    }
    return builder.append('"').toString()
}

/** The empty starting snapshot for a single scope. */
internal fun emptyCache(): ScopeCache = ScopeCache(
    entities = LinkedHashMap(),
    placements = mutableListOf(),
    coveredWindows = LinkedHashMap(),
    runtime = null,
    requests = CodexRequestMap(),
    operations = mutableListOf(),
)
