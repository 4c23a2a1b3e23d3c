/*
 * Composable label content for a Pi session, declared as a RowScope extension so it needs a row
 * receiver.
 */
package com.belmevo.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

// ★ Pi 会话按钮文字：标题为空时显示 cwd
internal class PiSessionTitle(
    private val session: JSONObject
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = session.optString("title").ifBlank { session.optString("cwd") }
        )
    }
}
