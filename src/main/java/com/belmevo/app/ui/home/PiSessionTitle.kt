package com.belmevo.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

// ★ Pi 会话按钮文字：标题为空时显示 cwd
internal class PiSessionTitle(
    private val session: JSONObject
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // The body runs only if inputs changed or bit 0x1 forces it. Otherwise the whole group is
        // skipped.
        if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -662380750,
                    changed,
                    -1,
                    "com.belmevo.app.ui.home.HomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:763)"
                )
            }
            // optString yields an empty string for a missing title, so cwd is shown instead.
            Text(
                text = session.optString("title").ifBlank { session.optString("cwd") }
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
