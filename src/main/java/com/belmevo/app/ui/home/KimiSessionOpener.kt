/*
 * Click handler bound to one Kimi session JSON, whose every call runs three steps in a fixed
 * order.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.ui.kimi.KimiViewModel
import org.json.JSONObject

// ★ 点击 Kimi 会话：切到 ACP，打开该会话（工作目录取 cwd），再跳转聊天页
internal class KimiSessionOpener(
    private val kimiModel: KimiViewModel,
    private val session: JSONObject,
    private val onNavigateToChat: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Switching mode first means open runs in ACP.
        kimiModel.store.selectACP()
        kimiModel.store.open(
            session,
            session.optString("cwd")
        )
        // Navigation waits until open has returned.
        onNavigateToChat()
    }
}
