/*
 * Turns a list of sessions into per-index row content for a lazy list. The constructor captures
 * the shared maps, flags and callbacks once, and each invoke looks up one session and passes it,
 * with its time label and voice prompts, to the compact session row.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belmevo.app.data.model.CCSession

/** Renders the inbox row for the session at a given index of [items]. */
class CCHomeInboxItemContent(
    private val items: List<CCSession>,
    private val relativeTimeOf: (CCSession) -> String,
    private val voicesBySession: Map<String, List<CCVoicePrompt>>,
    private val othersVoicesCollapsed: Boolean,
    private val cb: CCVoiceCallbacks,
    private val onSwitch: (CCSession) -> Unit,
    private val onRename: (CCSession) -> Unit,
    private val bridgeOffline: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws, so callers must pass an index below the list size.
        val s = items[i]
        Box(modifier = Modifier.padding(top = 10.dp), contentAlignment = Alignment.TopStart) {
            CCCompactSessionRow(
                session = s,

                timeLabel = relativeTimeOf(s),
                voices = voicesBySession[s.key].orEmpty(),
                showWaiterBadge = !othersVoicesCollapsed,
                cb = cb,
                onSwitch = { onSwitch(s) },
                onRename = { onRename(s) },
                bridgeOffline = bridgeOffline);
        } }
}
