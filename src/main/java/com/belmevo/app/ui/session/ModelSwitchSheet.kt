/*
 * Shows an engine's available models in a bottom sheet and lets the user pick one, with a
 * service-tier list under the model that is shown as selected. The engine's state stream supplies
 * the model list, the current model and the "switching" phase, and the Codex settings stream can
 * block picks. The stored new-session configuration supplies effort and tier. Each model row calls
 * pick, and each tier row calls applyTier. Both are built on every recomposition from the values
 * gathered first. switchedLabel carries the confirmation line that a pick writes back into the
 * sheet's header.
 */
package com.belmevo.app.ui.session

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.local.NewSessionConfigStore
import com.belmevo.app.data.model.CodexModelSelection
import com.belmevo.app.data.model.EngineModelOption
import com.belmevo.app.ui.codex.CodexSessionSettingsController
import com.belmevo.app.ui.codex.CodexSettingsState
import com.belmevo.app.ui.components.EngineModelStore
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Model switcher of a Claude Code or Codex session. For the draft session "new" a pick only
 * changes the new-session configuration; for a running session it switches the session's model.
 * A Codex model with service tiers offers them under the model list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelSwitchSheet(
    engine: String,
    sessionId: String,
    engineModels: EngineModelStore,
    config: NewSessionConfigStore,
    codexSettings: CodexSessionSettingsController? = null,
    onDismiss: () -> Unit,
) {
    val state by engineModels.state(engine).collectAsState()
    // Without a controller, a remembered default flow stands in, so codexState is always readable
    // and its blocksSend comes from a default CodexSettingsState.
    val codexState by (codexSettings?.state ?: remember { MutableStateFlow(CodexSettingsState()) }).collectAsState()
    val isDraft = sessionId == "new"
    val zh = L10n.isZh()
    val drill = remember { mutableStateOf("") }
    val switchedLabel = remember { mutableStateOf("") }
    // Refreshes the engine's model list when the sheet opens and again whenever engine changes, so
    // the list can update while the sheet is showing.
    LaunchedEffect(engine) { engineModels.refresh(engine) }
    // A draft prefers the stored model, falling back to the live current model and then to "". A
    // running session always gets null from takeIf, so it uses the live model, e.g. live "m2" even
    // when the stored model is "m1".
    val selectedModelId = (if (engine == "cc") config.ccModel() else config.codexModel())
        ?.takeIf { isDraft } ?: state.currentModelId.orEmpty()
    // Effort always comes from the stored config, for drafts and running sessions alike; it is
    // only the fallback when the picked option has no effort of its own.
    val selectedEffort = if (engine == "cc") config.ccEffort() else config.codexEffort()
    val selectedServiceTier = config.codexServiceTier().orEmpty()
    // Disables every row while a switch is in flight or while the Codex session blocks sending, so
    // a second pick can't overlap the first.
    val selectionDisabled = state.phase == "switching" || codexState.blocksSend
    // Null when the chosen id is not among the available models; the tier list then disappears.
    val selected = state.availableModels.firstOrNull { it.model == selectedModelId }
    // The flag passed as codexExisting is true only for a running session that has a controller,
    // which makes it the only case that can change the session itself.
    val pick = ModelSwitchSheetSelectRef(
        selectionDisabled, engine, state.availableModels, selectedEffort, !isDraft && codexSettings != null,
        codexState, codexSettings, isDraft, engineModels, sessionId, config, selectedServiceTier, drill, switchedLabel, zh,
    )
    val applyTier = ModelSwitchSheetApplyServiceTierRef(
        selectionDisabled, isDraft, config, state.availableModels, selected?.label.orEmpty(), selectedEffort,
        !isDraft && codexSettings != null, codexState, codexSettings, selectedModelId, zh, switchedLabel, drill,
    )
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            item {
                Text(L10n.chatModelTitle, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                if (switchedLabel.value.isNotEmpty()) Text(switchedLabel.value, fontSize = 12.sp, color = QuanemexColors.textTertiary)
            }
            // Option ids serve as lazy-list keys and must be unique within the list.
            items(state.availableModels, key = { it.id }) { option ->
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = !selectionDisabled) { pick(option) }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(option.label, fontSize = 15.sp, color = QuanemexColors.textPrimary)
                        option.desc?.let { Text(it, fontSize = 12.sp, color = QuanemexColors.textTertiary) }
                    }
                    // The check mark compares the option's model field with the chosen id, not its
                    // id.
                    if (option.model == selectedModelId) Icon(LucideIcons.Check, contentDescription = null, tint = QuanemexColors.brand)
                }
            }
            // Tier keys carry a "tier:" prefix so they cannot clash with model keys in the same
            // lazy list.
            selected?.serviceTiers?.let { tiers ->
                items(tiers, key = { "tier:${it.id}" }) { tier ->
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = !selectionDisabled) { applyTier(tier.id) }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(tier.name, Modifier.weight(1f), fontSize = 14.sp)
                        // The mark follows the stored config tier, not the tier the running
                        // session reports.
                        if (tier.id == selectedServiceTier) Icon(LucideIcons.Check, contentDescription = null, tint = QuanemexColors.brand)
                    }
                }
            }
        }
    }
}

/**
 * A pick in the model switcher. A draft only stores the model (and its effort) for the next
 * session; a live session switches: Claude Code through its own switch call, Codex by applying
 * model, effort and service tier to the session.
 */
internal fun modelSwitchSheetSelect(
    selectionDisabled: Boolean,
    engine: String,
    options: List<EngineModelOption>,
    selectedEffort: String,
    codexExisting: Boolean,
    codexState: CodexSettingsState,
    codexSettings: CodexSessionSettingsController?,
    isDraft: Boolean,
    engineModels: EngineModelStore,
    sessionId: String,
    config: NewSessionConfigStore,
    selectedServiceTier: String,
    drillDelegate: MutableState<String>,
    switchedLabelDelegate: MutableState<String>,
    zh: Boolean,
    opt: EngineModelOption,
) {
    // Ignores taps while disabled, and ignores an option that no longer equals any entry of the
    // current list, such as a row from a list that has since been refreshed.
    if (selectionDisabled || opt !in options) return
    // Any engine other than "cc" takes the Codex branches. Order matters: the draft test for cc
    // must come before the plain cc case.
    when {
        engine == "cc" && isDraft -> config.setCCModel(opt.model)
        engine == "cc" -> engineModels.switchCcModel(sessionId, opt)
        isDraft -> {
            config.setCodexModel(opt.model)
            // A null effort leaves the stored Codex effort unchanged.
            opt.effort?.let(config::setCodexEffort)
        }
        else -> {
            // Example: an option with model "m" and no effort, stored effort "high" and tier ""
            // give the selection ("m", "high", null).
            val selection = CodexModelSelection(opt.model, opt.effort ?: selectedEffort, selectedServiceTier.ifEmpty { null })
            // Passes the session id only when a controller exists; otherwise null is sent as the
            // session.
            engineModels.applyModel(
                engine,
                selection.model,
                selection.effort,
                selection.serviceTier,
                sessionId.takeIf { codexExisting },
            )
            if (codexExisting) codexSettings?.change(selection)
        }
    }
    // The confirmation label is set on every branch, right after the call returns.
    drillDelegate.value = ""
    switchedLabelDelegate.value = if (zh) "已切换到 ${opt.label}" else "Switched to ${opt.label}"
}

/**
 * A service tier pick is stored in the Codex session configuration; a running session also
 * applies it to its own model and effort.
 */
internal fun modelSwitchSheetApplyServiceTier(
    selectionDisabled: Boolean,
    isDraft: Boolean,
    config: NewSessionConfigStore,
    options: List<EngineModelOption>,
    selectedModelLabel: String,
    selectedEffort: String,
    codexExisting: Boolean,
    codexState: CodexSettingsState,
    codexSettings: CodexSessionSettingsController?,
    selectedModelId: String,
    zh: Boolean,
    switchedLabelDelegate: MutableState<String>,
    drillDelegate: MutableState<String>,
    value: String,
) {
    // Requires the chosen model to still be listed, the same condition under which the tier rows
    // are shown.
    if (selectionDisabled || options.none { it.model == selectedModelId }) return
    // The tier is stored for new sessions even when a running session is open.
    config.setCodexServiceTier(value)
    // A running session keeps its current model and effort and swaps only the tier. If the
    // controller has no settings or selection yet, only the stored tier changes.
    if (codexExisting) codexState.settings?.selection?.let { codexSettings?.change(it.copy(serviceTier = value)) }
    drillDelegate.value = ""
    // Shows the tier id, not its display name, e.g. "Model A · fast".
    switchedLabelDelegate.value = "$selectedModelLabel · $value"
}
