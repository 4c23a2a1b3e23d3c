/*
 * Builds each row of an Antigravity session list: the entry at index is cast to a JSONObject, then
 * rendered as a TextButton whose click handler is a remembered AntigravitySessionClick and whose
 * label comes from AntigravitySessionTitle applied with the row scope as receiver.
 */
package com.belmevo.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belmevo.app.ui.kimi.AntigravityViewModel
import org.json.JSONObject

// ★ 列表条目：每个 Antigravity 会话显示为一个文字按钮，点击打开该会话
class SessionButtonItem(private val items: List<*>, private val antigravityModel: AntigravityViewModel, private val onNavigateToChat: () -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if an entry is not a JSONObject, so items must hold
        // only session objects.
        val session = items[index] as JSONObject
        // The opener is rebuilt when any input changed, so a click never uses a stale session.
        val antigravitySessionOpener = remember(antigravityModel, session, onNavigateToChat) {
            AntigravitySessionClick(antigravityModel, session, onNavigateToChat)
        }
        TextButton(onClick = antigravitySessionOpener) {
            with(AntigravitySessionTitle(session)) { invoke() }
        }
    }
}
