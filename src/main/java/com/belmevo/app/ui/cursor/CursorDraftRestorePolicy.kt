/*
 * Restores a provisional session's fields from saved draft metadata and finds the canonical id a
 * remote receipt gave to a paper. canonical takes the first record matching the paper by paperId
 * or originPaperId that carries a canonical id. If that id is provisional, the result is null even
 * when a later record holds a real one.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONObject

object CursorDraftRestorePolicy {
    /**
     * provisional 会话按草稿元数据恢复标题、工作区、仓库与来源等字段；
     * 真实会话或没有元数据时原样返回。
     */
    fun restore(session: CursorSession, metadata: JSONObject?): CursorSession {
        // Real sessions and absent metadata return the same instance unchanged.
        if (!CursorNewSessionAdoptPolicy.isProvisional(session.id) || metadata == null) return session
        // Each field falls back to the session's own value when stringOrNull gives null, but
        // surface is always forced to "terminal".
        return session.copy(
            title = metadata.stringOrNull("title") ?: session.title,
            workspace = metadata.stringOrNull("workspace") ?: session.workspace,
            sourceDeviceId = metadata.stringOrNull("sourceDeviceId") ?: session.sourceDeviceId,
            repositoryId = metadata.stringOrNull("repositoryId") ?: session.repositoryId,
            repositoryName = metadata.stringOrNull("repositoryName") ?: session.repositoryName,
            surface = "terminal",
            originSessionId = metadata.stringOrNull("originSessionId") ?: session.originSessionId,
            capabilityRevision = metadata.stringOrNull("capabilityRevision") ?: session.capabilityRevision,
        )
    }

    /** 返回该 paper 上第一条已被远端接受的规范会话 id；它若是 provisional 则返回 null。 */
    fun canonical(records: List<CursorPendingSend>, paperId: String): String? =
        records.firstNotNullOfOrNull { pending ->
            pending.receipt?.canonicalSessionId
                ?.takeIf { (pending.paperId == paperId || pending.originPaperId == paperId) }
        }?.takeIf { !CursorNewSessionAdoptPolicy.isProvisional(it) }
}
