package com.belmevo.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

/**
 * Button label for a Kimi session. It shows the title, or cwd when the title is blank or absent.
 */
internal class KimiSessionTitle(
    private val session: JSONObject
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // The body is skipped when the change flags report nothing new. Bit 0x1 forces it to run.
        if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2091218860,
                    changed,
                    -1,
                    "com.belmevo.app.ui.home.HomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:802)"
                )
            }
            // optString returns an empty string for a missing key, so ifBlank also covers an
            // absent title.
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
