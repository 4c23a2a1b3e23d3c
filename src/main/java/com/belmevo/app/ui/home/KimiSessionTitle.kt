/*
 * Renders a Kimi session's label inside a row.
 */
package com.belmevo.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class KimiSessionTitle(
    private val session: JSONObject,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Shows the title, or the cwd when the title is missing or blank.
        Text(session.optString("title").ifBlank { session.optString("cwd") })
    }
}
