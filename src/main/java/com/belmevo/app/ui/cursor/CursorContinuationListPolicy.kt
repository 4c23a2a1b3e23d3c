/*
 * Arranges session rows for display, nesting continuations under their root and reconciling a
 * fresh server list with local continuations. Sessions are always matched by the pair of source
 * device and id, never by id alone.
 */
package com.belmevo.app.ui.cursor

internal object CursorContinuationListPolicy {
    fun groups(rows: List<CursorSession>): List<List<CursorSession>> {
        val roots = rows.filterNot { it.isContinuation }
        val rootKeys = roots.map { it.sourceDeviceId to it.id }.toSet()
        // A row is a child when its origin pair matches a root; a continuation whose origin has no
        // root stays in its own one-row group.
        val children = rows.filter { it.sourceDeviceId to it.originSessionId in rootKeys }
        val childPairs = children.map { it.sourceDeviceId to it.id }.toSet()
        val childrenByOrigin = children.groupBy { it.sourceDeviceId to it.originSessionId }
        // Example: root A (dev1,id1) and child B (dev1, origin id1) give [[A, B]], and B never
        // heads a group of its own.
        return rows
            .filterNot { it.sourceDeviceId to it.id in childPairs }
            .map { row -> listOf(row) + childrenByOrigin[row.sourceDeviceId to row.id].orEmpty() }
    }

    fun merge(current: List<CursorSession>, next: List<CursorSession>): List<CursorSession> {
        val nextIds = next.map { it.sourceDeviceId to it.id }.toSet()
        // Fill missing origin and repository details from a matching local continuation.
        val showObservedChild = next.map { child ->
            val optimistic = current.lastOrNull { it.sourceDeviceId == child.sourceDeviceId && it.id == child.id }
                ?: return@map child
            // Local data is used only when the local row is a continuation and any origin the
            // server reports agrees with it.
            if (!optimistic.isContinuation || child.originSessionId != null && child.originSessionId != optimistic.originSessionId) {
                return@map child
            }
            child.copy(
                originSessionId = child.originSessionId ?: optimistic.originSessionId,
                repositoryId = child.repositoryId.ifBlank { optimistic.repositoryId },
                repositoryName = child.repositoryName.ifBlank { optimistic.repositoryName },
            )
        }
        // Local continuations that the server has not returned yet are kept so they do not vanish
        // before the server lists them.
        val pendingChildren = current.filter {
            it.isContinuation && (it.sourceDeviceId to it.id) !in nextIds
        }
        val visible = showObservedChild + pendingChildren
        val parentsByRef = visible.associateBy { it.sourceDeviceId to it.id }
        // Once a row's parent is visible, the parent's title and repository fields overwrite the
        // child's values.
        return visible.map { item ->
            val parent = parentsByRef[item.sourceDeviceId to item.originSessionId] ?: return@map item
            item.copy(
                title = parent.title,
                repositoryId = parent.repositoryId,
                repositoryName = parent.repositoryName,

                repositoryPosition = parent.repositoryPosition,
            )
        }
    }
}
