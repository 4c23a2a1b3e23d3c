package com.belmevo.app.ui.components

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.R
import com.belmevo.app.ui.chat.QuanemexComputerSessionPolicy
import com.belmevo.app.ui.chat.QuanemexHarness
import com.belmevo.app.ui.cursor.CursorConnectionPhase
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// The ModeList composable of the mode picker sheet. It lays out the mode rows
// (the cloud row carries the Cloud / Computer harness chips), the brand rows for
// Claude Code, Codex, Grok and Cursor, the managed agent rows and the
// add-connection row.
@Composable
private fun ModeList(
    modes: List<ModeDefinition>,
    currentMode: String,
    availableModes: Set<String>,
    ccBridgeOnline: Boolean,
    ccActive: Boolean,
    onSelectClaudeCode: () -> Unit,
    codexBridgeOnline: Boolean,
    codexAvailable: Boolean,
    codexActive: Boolean,
    onSelectCodex: () -> Unit,
    cursorPhase: CursorConnectionPhase,
    cursorActive: Boolean,
    onSelectCursor: () -> Unit,
    grokBridgeOnline: Boolean = false,
    grokAvailable: Boolean = grokBridgeOnline,
    grokActive: Boolean = false,
    onSelectGrok: () -> Unit = {},
    computerActive: Boolean = false,
    computerOnline: Boolean = false,
    onSelectComputer: () -> Unit = {},
    onSelectCloudHarness: () -> Unit = {},
    onSelectMode: (String) -> Unit,
    onAddConnection: () -> Unit,
    graceBadges: Map<String, String> = emptyMap(),
    onUnbindMode: ((String) -> Unit)? = null,
    managedAgentRows: @Composable () -> Unit = {}
) {
    // presence is passed to every modeListIsAvailable call as a State object, so the rows are
    // re-evaluated when presence emits.
    val agentPresenceVm: AgentPresenceViewModel = hiltViewModel()
    val presence = agentPresenceVm.presence.collectAsState()
    // Each tap plays a clock-tick haptic on this view before its selection callback runs.
    val view = LocalView.current

    // Padding is applied before clip, so the rounded surface sits 16dp inside each side rather
    // than touching the sheet edges.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(8.dp)).background(QuanemexColors.surface)) {
        // The active harness wins over the plain chat mode; an empty mode means cloud.
        val backendMode = when {
            // Checked in this order, so if several harness flags are true at once the first one
            // wins (Claude Code over Codex, Codex over Grok, and so on).
            ccActive -> "claudecode"
            codexActive -> "codex"
            grokActive -> "grokbuild"
            cursorActive -> "cursor"
            computerActive -> "computer"
            else -> currentMode.ifEmpty { "cloud" }
        }
        // Derived from backendMode rather than currentMode, so the Computer chip lights up
        // whenever computerActive is true, even if the chat mode says otherwise.
        val selectedHarness = QuanemexComputerSessionPolicy.selectedHarnessChild(backendMode)
        for (mode in modes) {
            // Only the cloud row asks the policy, which sees the active harness. Every other row
            // matches currentMode directly.
            val selected = if (mode.id == "cloud") {
                QuanemexComputerSessionPolicy.isQuanemexAIRowSelected(backendMode)
            } else {
                mode.id == currentMode
            }
            if (mode.id == "cloud") {
                val cloudSelected = selected
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .background(if (cloudSelected) QuanemexColors.accent.copy(alpha = 0.08f) else Color.Transparent)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    // Tapping the row goes through onSelectMode, while the chips below use their
                    // own harness callbacks.
                    ModeRow(
                        mode = mode, isSelected = cloudSelected,
                        isAvailable = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, "cloud"),
                        onClick = {
                            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            onSelectMode(mode.id)
                        },
                        graceLabel = graceBadges[mode.id],
                        onExpand = onUnbindMode?.let { { it(mode.id) } },
                        false, false, false, false
                    )
                    // Separates the cloud row from its harness chips inside the same highlighted
                    // block.
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Uses the same availability check as the cloud row above it, so the Cloud
                        // chip and the row always enable and disable together.
                        HarnessChip(
                            label = L10n.computerHarnessCloud,
                            isSelected = selectedHarness == QuanemexHarness.Cloud,
                            isAvailable = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, "cloud"),
                            onClick = {
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                onSelectCloudHarness()
                            },
                            modifier = Modifier.weight(1f)
                        )
                        // Both chips take weight 1f, so with this 8dp gap they split the remaining
                        // width evenly.
                        Spacer(modifier = Modifier.width(8.dp))
                        // Availability here depends only on computerOnline, not on
                        // modeListIsAvailable.
                        HarnessChip(
                            label = L10n.computerHarnessChip,
                            isSelected = selectedHarness == QuanemexHarness.Computer,
                            isAvailable = computerOnline,
                            onClick = {
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                onSelectComputer()
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            } else {
                // When onUnbindMode is null, onExpand is null too and the row gets no expand
                // action. Otherwise it is called with this row's id.
                ModeRow(
                    mode = mode, isSelected = selected,
                    isAvailable = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, mode.id),
                    onClick = {
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        onSelectMode(mode.id)
                    },
                    graceLabel = graceBadges[mode.id],
                    onExpand = onUnbindMode?.let { { it(mode.id) } }
                )
            }
            // Padding comes before background, so the divider line starts 56dp in from the row
            // edge.
            Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).padding(start = 56.dp).background(QuanemexColors.textTertiary.copy(alpha = 0.15f)))
        }
        // Claude Code
        BrandModeRow(drawable = R.drawable.logo_anthropic, title = L10n.chatAddClaudeCode, subtitle = L10n.ccModeSubtitle, isSelected = ccActive, isAvailable = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, "claudecode"), onClick = {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onSelectClaudeCode()
        }, graceLabel = graceBadges["cc"], onUnbind = onUnbindMode?.let { { it("cc") } })
        // The grace and unbind keys used for this row's brand ("cc") differ from the id passed to
        // modeListIsAvailable ("claudecode"). Each map and callback must use its own key.
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).padding(start = 56.dp).background(QuanemexColors.textTertiary.copy(alpha = 0.15f)))
        // Codex
        BrandModeRow(drawable = R.drawable.logo_openai, title = L10n.chatAddCodex, subtitle = L10n.codexSubtitle, isSelected = codexActive, isAvailable = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, "codex"), onClick = {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onSelectCodex()
        }, graceLabel = graceBadges["codex"], onUnbind = onUnbindMode?.let { { it("codex") } })
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).padding(start = 56.dp).background(QuanemexColors.textTertiary.copy(alpha = 0.15f)))
        // Grok
        BrandModeRow(drawable = R.drawable.logo_grok, title = L10n.grokTitle, subtitle = L10n.grokSubtitle, isSelected = grokActive, isAvailable = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, "grokbuild"), onClick = {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onSelectGrok()
        })
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).padding(start = 56.dp).background(QuanemexColors.textTertiary.copy(alpha = 0.15f)))
        // Cursor
        BrandModeRow(drawable = R.drawable.logo_cursor, title = L10n.cursorTitle, subtitle = L10n.cursorSubtitle, isSelected = cursorActive, isAvailable = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, "cursor"), onClick = {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onSelectCursor()
        }, graceLabel = graceBadges["cursor"], onUnbind = onUnbindMode?.let { { it("cursor") } })
        // This slot has no divider of its own before it, so it sits directly under the Cursor row.
        managedAgentRows()
        // Unlike the dividers between rows, this one has no start inset and spans the full width
        // above the add row.
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(QuanemexColors.textTertiary.copy(alpha = 0.15f)))
        // Add more row
        AddConnectionRow(onClick = onAddConnection)
    }
}
