/*
 * Renders a scrollable card for setting up an empty session: project path, permission or approval
 * mode, model and effort. Each choice is read from and written to NewSessionConfigStore, and the
 * model list comes from EngineModelStore. The engine string picks between two parallel sets of
 * getters and setters: "cc" uses the CC ones, and any other value uses the Codex ones. On entry
 * the card refreshes the engine's models and fills in a missing model choice from the engine's
 * reported ids. For non-cc engines it also clamps the stored effort to what the selected model
 * offers. Tapping the model row opens ModelSwitchSheet, and the effort slider maps slider
 * positions back to level strings.
 */
package com.belmevo.app.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.data.local.NewSessionConfigStore
import com.belmevo.app.ui.codex.CodexModelPickerPolicy
import com.belmevo.app.ui.components.EngineModelStore
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

import kotlin.math.roundToInt

/**
 *空会话配置区：项目、权限模式、模型和强度。
 */
@Composable
fun NewSessionConfigCard(
    engine: String,
    cwd: String,
    engineModels: EngineModelStore,
    config: NewSessionConfigStore,
    onPickProject: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val language by L10n.languageFlow.collectAsState()
    val rev by config.revision.collectAsState()
    val codexState by engineModels.state(engine).collectAsState()
    var showModelDrawer by remember { mutableStateOf(false) }
    // Any engine value other than "cc" takes the Codex branch in every choice below.
    val isCc = engine == "cc"

    val mode = if (isCc) config.ccMode() else config.codexApproval()
    val effort = if (isCc) config.ccEffort() else config.codexEffort()
    val selectedModel = if (isCc) config.ccModel() else config.codexModel()
    val models = codexState.availableModels
    // Only options that carry an effort take part; each becomes a model-id-to-effort pair, and
    // both the clamp and the slider levels read from these pairs.
    val effortPresentations = models.mapNotNull { option -> option.effort?.let { option.model to it } }

    // Keyed on engine, so switching engines fetches again, while recompositions with the same
    // engine do not.
    LaunchedEffect(engine) { engineModels.refresh(engine) }
    // Fills in a model only when the store has none, so a choice already stored is kept; empty ids
    // are skipped. For cc only currentModelId counts. Otherwise configModelId wins, so config "a"
    // with current "b" stores "a".
    LaunchedEffect(codexState.configModelId, codexState.currentModelId) {
        if (isCc) {
            if (config.ccModel() == null) {
                codexState.currentModelId?.takeIf { it.isNotEmpty() }?.let(config::setCCModel)
            }
            return@LaunchedEffect
        }
        if (config.codexModel() == null) {
            (codexState.configModelId ?: codexState.currentModelId)
                ?.takeIf { it.isNotEmpty() }
                ?.let(config::setCodexModel)
        }
    }

    // Runs again when the phase, the selected model or the model list changes, but acts only for
    // non-cc engines while phase equals "fresh". The clamped effort is written only when it
    // differs, so a valid effort causes no store write.
    LaunchedEffect(codexState.phase, selectedModel, codexState.availableModels) {
        if (!isCc && codexState.phase == "fresh") {
            CodexModelPickerPolicy.clampEffort(
                effort,
                CodexModelPickerPolicy.availableEfforts(selectedModel, effortPresentations),
            )?.takeIf { it != effort }?.let(config::setCodexEffort)
        }
    }
    // These levels feed EffortSlider, which shows no slider when there are fewer than two.
    val effortLevels = NewSessionEffortPolicy.levels(engine, selectedModel, effortPresentations, effort)
    val levelLabel = if (isCc) NewSessionEffortPolicy.ccLevelName(effort) else {
        CodexModelPickerPolicy.effortLabel(effort, L10n.isZh())
    }
    val presentations = codexState.availableModels.map { it.model to it.label }
    // Used as the fallback for the displayed model label, with the same precedence as the seeding
    // above: configModelId before currentModelId, except for cc.
    val activeModelName = if (isCc) {
        codexState.currentModelId
    } else {
        codexState.configModelId ?: codexState.currentModelId
    }
    val modelName = CodexModelPickerPolicy.selectedModelDisplayLabel(selectedModel, presentations, activeModelName)
    // In each Triple the first element is the stored value; it is passed to the setter and
    // compared with mode to place the check mark.
    val modeOptions = if (isCc) listOf(
        Triple("auto", L10n.ccModeAuto, L10n.ccModeAutoDesc),
        Triple("acceptEdits", L10n.ccModeAcceptEdits, L10n.ccModeAcceptEditsDesc),
        Triple("plan", L10n.ccModePlan, L10n.ccModePlanDesc),
    ) else listOf(
        Triple("on-request", L10n.codexApprovalOnRequest, L10n.codexApprovalOnRequestDesc),
        Triple("on-failure", L10n.codexApprovalOnFailure, L10n.codexApprovalOnFailureDesc),
        Triple("never", L10n.codexApprovalFull, L10n.codexApprovalFullDesc),
    )

    // Modifier order matters: the outer 20/12dp padding sits outside the clipped rounded
    // background, and the 14dp padding applies inside it.
    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(QuanemexColors.surfaceLight)
            .padding(14.dp),
    ) {
        Text(L10n.ccNewSession, color = QuanemexColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)

        SectionLabel(L10n.ccNewSessionProject)
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(QuanemexColors.surface).clickable(onClick = onPickProject)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Trailing slashes are dropped before the last segment is taken, so "/home/u/app/"
                // gives "app"; "/" trims to blank and falls back to the raw cwd.
                val projectName = cwd.trimEnd('/').substringAfterLast('/').ifBlank { cwd }
                Text(projectName, color = QuanemexColors.textPrimary, fontSize = 14.sp)
                // StartEllipsis cuts from the front, so the end of a long path stays visible on
                // one line.
                Text(
                    cwd,
                    color = QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.StartEllipsis,
                    maxLines = 1,
                )
            }
            Icon(LucideIcons.chevronRight, contentDescription = null, tint = QuanemexColors.textTertiary)
        }

        SectionLabel(if (isCc) L10n.ccModeSectionTitle else L10n.codexApprovalSectionTitle)
        Column(Modifier.clip(RoundedCornerShape(10.dp)).background(QuanemexColors.surface)) {
            // Selection is matched by value, so a stored mode that is not in this list shows no
            // check mark.
            modeOptions.forEachIndexed { index, (value, title, desc) ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { if (isCc) config.setCCMode(value) else config.setCodexApproval(value) }
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(title, color = QuanemexColors.textPrimary, fontSize = 14.sp)
                        Text(desc, color = QuanemexColors.textTertiary, fontSize = 10.sp)
                    }
                    if (mode == value) Icon(
                        LucideIcons.check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = QuanemexColors.textPrimary,
                    )
                }
                // Dividers go only between rows, never after the last one.
                if (index != modeOptions.lastIndex) HorizontalDivider(
                    modifier = Modifier.padding(start = 12.dp),
                    thickness = 0.5.dp,
                    color = QuanemexColors.divider,
                )
            }
        }

        val modelSectionTitle = if (isCc) L10n.ccModelSectionTitle else L10n.codexModelSectionTitle
        SectionLabel(modelSectionTitle)
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(QuanemexColors.surface)
                .clickable {
                    // Each opening requests a refresh, in addition to the one made when the engine
                    // changes.
                    engineModels.refresh(engine)
                    showModelDrawer = true
                }
                .semantics {
                    // Accessibility announces the section title as the label and the current model
                    // name as the state.
                    contentDescription = modelSectionTitle
                    stateDescription = modelName
                }
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(modelName, modifier = Modifier.weight(1f), color = QuanemexColors.textPrimary, fontSize = 14.sp, maxLines = 1)
            Icon(LucideIcons.chevronRight, contentDescription = null, tint = QuanemexColors.textTertiary)
        }

        // The current effort label is appended to the title, separated by two spaces.
        SectionLabel("${L10n.ccEffortTitle}  $levelLabel")
        Column(Modifier.clip(RoundedCornerShape(10.dp)).background(QuanemexColors.surface).padding(horizontal = 12.dp, vertical = 9.dp)) {
            Row(Modifier.fillMaxWidth()) {
                Text(L10n.effortFaster, modifier = Modifier.weight(1f), color = QuanemexColors.textTertiary, fontSize = 10.sp)
                Text(L10n.effortSmarter, color = QuanemexColors.textTertiary, fontSize = 10.sp)
            }
            // The slider callback writes to the CC or Codex effort setter, matching the branch
            // used when reading effort.
            EffortSlider(effortLevels, effort) { level -> if (isCc) config.setCCEffort(level) else config.setCodexEffort(level) }
        }
        if (!isCc) Text(L10n.codexDesktopVisibilityNote, Modifier.padding(top = 10.dp), color = QuanemexColors.textTertiary, fontSize = 11.sp)
        Text(L10n.newSessionStartHint, Modifier.padding(top = 4.dp), color = QuanemexColors.textTertiary, fontSize = 11.sp)
    }

    // The drawer is composed outside the card column and gets "new" as its second argument; its
    // dismiss callback clears the flag to close it.
    if (showModelDrawer) ModelSwitchSheet(engine, "new", engineModels, config) { showModelDrawer = false }
}

/**
 * Shared section heading; its 12dp top padding creates the gap between sections.
 */
@Composable
private fun SectionLabel(value: String) {
    Text(
        value,
        Modifier.fillMaxWidth().padding(start = 2.dp, top = 12.dp, bottom = 5.dp),
        color = QuanemexColors.textTertiary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun EffortSlider(levels: List<String>, value: String, onChange: (String) -> Unit) {
    // With zero or one level there is nothing to choose, so a 20dp spacer takes the slider's
    // place.
    if (levels.size < 2) {
        Spacer(Modifier.size(20.dp))
        return
    }
    // A value missing from levels puts the thumb at the last index; for [low, medium, high] and
    // "x", the index is 2.
    val sliderIndex = levels.indexOf(value).takeIf { it >= 0 } ?: levels.lastIndex
    // Positions are list indices, and steps = size minus 2 gives one stop per level: four levels
    // give two inner steps, so the stops are 0, 1, 2 and 3. Drags are rounded and clamped to an
    // index, and onChange fires only when the level differs from value, so moving within one stop
    // writes nothing.
    Slider(
        value = sliderIndex.toFloat(),
        onValueChange = { next ->
            val level = levels[next.roundToInt().coerceIn(0, levels.lastIndex)]
            if (level != value) onChange(level)
        },
        valueRange = 0f..levels.lastIndex.toFloat(),
        steps = (levels.size - 2).coerceAtLeast(0),
        colors = SliderDefaults.colors(
            thumbColor = Color.White,
            activeTrackColor = QuanemexColors.surfaceHover,
            activeTickColor = QuanemexColors.textTertiary,
            inactiveTrackColor = QuanemexColors.surfaceHover,
            inactiveTickColor = QuanemexColors.textTertiary,
        ),
    )
}
