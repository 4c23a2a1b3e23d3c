/*
 * Models one selectable Kimi session, derives its list group and heading, and opens it by steering
 * a KimiStore toward either a KAP source or ACP.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.ui.kimi.copy as copyText
import org.json.JSONObject

internal data class KimiSessionOption(
    val id: String,
    val title: String,
    val folder: String,
    val session: JSONObject?,
    val source: JSONObject?
) {
    // Sessions from a native KAP source are grouped per server start; everything else is ACP.
    val groupId: String
        get() = source?.let { "kap:" + it.optString("serverId") + ":" + it.optString("startedAt") } ?: "acp"

    val groupTitle: String
        get() = source?.let { copyText("电脑原生 Kimi · ", "Native Kimi · ") + it.optString("serverId") }
            ?: copyText("App 会话", "App conversations")

    fun open(store: KimiStore) {
        // A null session yields no opening target, so beginOpening is skipped in both branches.
        val target = if (session != null) KimiOpeningTarget(title, folder) else null
        // Order differs per branch: a KAP source gets beginOpening before selectKAPSource, while
        // ACP runs selectACP first and beginOpening after.
        if (source != null) {
            if (target != null) {
                store.beginOpening(target)
            }
            store.selectKAPSource(source, session)
            return
        }
        store.selectACP()
        if (target != null) {
            store.beginOpening(target)
        }
        store.open(session, folder)
    }
}
