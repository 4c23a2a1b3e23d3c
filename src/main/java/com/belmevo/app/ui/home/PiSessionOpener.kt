/*
 * Click handler bound to one Pi session; each call opens it in the Pi store and only then runs the
 * navigation callback.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.ui.pi.PiViewModel
import org.json.JSONObject

// ★ 点击 Pi 会话：打开该会话（工作目录取 cwd），再跳转聊天页
internal class PiSessionOpener(
    private val piModel: PiViewModel,
    private val session: JSONObject,
    private val onNavigateToChat: () -> Unit
) : () -> Unit {
    override fun invoke() {
        piModel.store.open(
            session,
            session.optString("cwd")
        )
        onNavigateToChat()
    }
}
