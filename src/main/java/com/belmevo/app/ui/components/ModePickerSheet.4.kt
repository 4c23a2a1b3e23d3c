package com.belmevo.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.dsh.DshViewModel
import com.belmevo.app.ui.kimi.AntigravityViewModel
import com.belmevo.app.ui.kimi.KimiViewModel
import com.belmevo.app.ui.kimi.OpenCodeViewModel
import com.belmevo.app.ui.pi.PiViewModel
import com.belmevo.app.ui.settings.SettingsViewModel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// No-op click handlers used by the connection mode content.
internal fun connectionModeContentLambda22Lambda21() { }

internal fun connectionModeContentLambda24Lambda23() { }

internal fun connectionModeContentLambda26Lambda25() { }

internal fun connectionModeContentLambda28Lambda27() { }

internal fun connectionModeContentLambda30Lambda29() { }

internal fun connectionModeContentLambda32Lambda31() { }

internal fun connectionModeContentLambda34Lambda33() { }

internal fun connectionModeContentLambda36Lambda35() { }

internal fun connectionModeContentLambda38Lambda37() { }

internal fun connectionModeContentLambda40Lambda39() { }

// true when the own answer is set, false when only online, null when neither.
private fun connectionModeContentOwnAnswer(own: Boolean, online: Boolean): Boolean? =
    if (own) true else if (online) false else null

// Rows for the agents that run on the user's computer.
@Composable
internal fun connectionModeContentLambda73Lambda65(
    piVm: PiViewModel, onClose: () -> Unit, ocVm: OpenCodeViewModel, agVm: AntigravityViewModel,
    kimiVm: KimiViewModel, dshAnswer: Boolean?, dshVm: DshViewModel, st: State<PiState>, ap: State<AgentPresenceView>, ost: State<KimiState>,
    aag: State<AntigravityState>, kst: State<KimiState>, dst: State<DshState>,
) {
    val piSubtitle = if (L10n.isZh()) "在电脑上运行 Pi" else "Work with Pi on your computer"
    val piActive = st.value.active
    // takeIf passes true when the agent is online and null otherwise, never false, so a local
    // offline state is not handed on as a negative answer. The `== true` then turns a null or
    // false answer into false.
    val piCloudOnline = ap.value.cloudAnswer("pi", st.value.online.takeIf { it }) == true
    // Keyed on the view model and onClose, so the row receives the same lambda across
    // recompositions and a new one only when either key changes.
    val onPiClick = remember(piVm, onClose) {
        { connectionModeContentLambda73Lambda65Lambda53(piVm, onClose) }
    }
    // Each row passes either a drawable mark or a text mark, with the other left null.
    BrandModeRow(null, "π", "Pi", piSubtitle, piActive, piCloudOnline, onPiClick)

    val openCodeMark = com.belmevo.app.R.drawable.agent_opencode_mark
    val openCodeSubtitle = if (L10n.isZh()) "在电脑上运行 OpenCode" else "Work with OpenCode on your computer"
    val openCodeActive = ost.value.active
    val openCodeCloudOnline = ap.value.cloudAnswer("opencode", ost.value.online.takeIf { it }) == true
    val onOpenCodeClick = remember(ocVm, onClose) {
        { connectionModeContentLambda73Lambda65Lambda56(ocVm, onClose) }
    }
    BrandModeRow(openCodeMark, null, "OpenCode", openCodeSubtitle, openCodeActive, openCodeCloudOnline, onOpenCodeClick)

    val kimiSubtitle = if (L10n.isZh()) "在电脑上运行 Kimi Code" else "Work with Kimi Code on your computer"
    val kimiActive = kst.value.active
    val kimiCloudOnline = ap.value.cloudAnswer("kimi", kst.value.online.takeIf { it }) == true
    val onKimiClick = remember(kimiVm, onClose) {
        { connectionModeContentLambda73Lambda65Lambda62(kimiVm, onClose) }
    }
    BrandModeRow(null, "K", "Kimi Code", kimiSubtitle, kimiActive, kimiCloudOnline, onKimiClick)

    val dshSubtitle = if (L10n.isZh()) "连接电脑上的独立 DeepSeek Harness" else "Connect to DeepSeek Harness on your computer"
    val dshActive = dst.value.active
    // DeepSeek Harness takes its precomputed answer instead of asking cloudAnswer; a null answer
    // counts as offline here.
    val dshCloudOnline = dshAnswer == true
    val onDshClick = remember(dshVm, onClose) {
        { connectionModeContentLambda73Lambda65Lambda64(dshVm, onClose) }
    }
    BrandModeRow(null, "DS", "DeepSeek Harness", dshSubtitle, dshActive, dshCloudOnline, onDshClick)
}

/**
 * Each handler enters the agent's mode first and only then calls onClose to dismiss the sheet.
 */
internal fun connectionModeContentLambda73Lambda65Lambda53(piVm: PiViewModel, onClose: () -> Unit) { piVm.store.enter(); onClose() }
internal fun connectionModeContentLambda73Lambda65Lambda56(ocVm: OpenCodeViewModel, onClose: () -> Unit) { ocVm.store.enter(); onClose() }
private fun connectionModeContentLambda73Lambda65Lambda59(agVm: AntigravityViewModel, onClose: () -> Unit) { agVm.store.enter(); onClose() }
internal fun connectionModeContentLambda73Lambda65Lambda62(kimiVm: KimiViewModel, onClose: () -> Unit) { kimiVm.store.enter(); onClose() }
internal fun connectionModeContentLambda73Lambda65Lambda64(dshVm: DshViewModel, onClose: () -> Unit) { dshVm.store.enter(); onClose() }

// Reconnects the agent with the given id; unknown or missing ids fall back to DeepSeek Harness.
internal fun connectionModeContentLambda73Lambda68Lambda67(
    it: String?,
    piVm: PiViewModel,
    ocVm: OpenCodeViewModel,
    agVm: AntigravityViewModel,
    kimiVm: KimiViewModel,
    dshVm: DshViewModel
) {
    // Ids match exactly and case-sensitively, so any other spelling also reconnects DeepSeek
    // Harness.
    when (it) {
        "antigravity" -> agVm.store.reconnect()
        "kimi" -> kimiVm.store.reconnect()
        "opencode" -> ocVm.store.reconnect()
        "pi" -> piVm.store.reconnect()
        else -> dshVm.store.reconnect()
    }
}

@Composable
private fun ConnectionModeTitleRow(
    settingsViewModel: SettingsViewModel = hiltViewModel(),
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title is kept to one unwrapped line so it never pushes the row past its fixed 42dp
        // height.
        Text(
            text = L10n.connectionMode,
            color = QuanemexColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives this box all width left after the title and the 8dp spacer, and
        // CenterEnd pins the menu to the right edge.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd,
        ) {
            AgentComputerMenu(
                settingsViewModel = settingsViewModel,
            )
        }
    }
}
