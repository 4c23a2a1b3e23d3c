package com.belmevo.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.cursor.CursorConnectionPhase
import com.belmevo.app.ui.cursor.CursorUsagePolicy
import com.belmevo.app.ui.grok.GrokComposerStatusPolicy
import com.belmevo.app.websocket.ConnectionState

/**
 * The opt-in is required because ModalBottomSheet is an experimental Material3 API. Parameters
 * with defaults are mixed in among required ones, so callers should pass arguments by name.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModePickerSheet(
    title: String,
    connectionState: ConnectionState = ConnectionState.CONNECTED,
    isConnected: Boolean,
    isConnectionLoading: Boolean,
    isEnabled: Boolean,
    availableConnectionModes: Set<String>,
    selectedConnectionModes: Set<String>,
    showDetails: Boolean,
    showConnectionStatusRows: Boolean,
    showHelpLink: Boolean,
    onDismiss: () -> Unit,
    showImportGuidance: Boolean,
    showConnectionWarning: Boolean,
    isCompact: Boolean,
    grokAuthenticated: Boolean?,
    grokPaused: Boolean,
    onRetryGrok: () -> Unit = {},
    cursorAuthenticated: Boolean,
    cursorConnectionPhase: CursorConnectionPhase? = null,
    cursorPaused: Boolean = false,
    onRetryCursor: () -> Unit = {},
    grokUsageLoading: Boolean,
    grokUsageStale: Boolean,
    cursorUsageLoading: Boolean,
    cursorUsageStale: Boolean,
    grokUsageWindow: GrokComposerStatusPolicy.OfficialWindow? = null,
    onRetryGrokUsage: () -> Unit = {},
    cursorUsageWindow: CursorUsagePolicy.OfficialWindow? = null,
    onRetryCursorUsage: () -> Unit = {},
    onPauseCursor: () -> Unit = {},
    showConnectionAdvanced: Boolean,
    showConnectionErrorDetails: Boolean,
    onResumeCursor: () -> Unit = {},
    onPauseGrok: () -> Unit = {},
    onResumeGrok: () -> Unit = {},
    onSelectPresetMode: (String) -> Unit,
    onSaveCurrentAsPreset: () -> Unit = {},
    onDismissInlineWarning: () -> Unit,
    presets: Map<String, String>,
    onDeletePreset: (String) -> Unit,
    inlineWarningDismissible: Boolean,
    footerBadgeCount: Int,
) {
    // Scrim taps, back presses and swipes all reach onDismiss, which is also handed to the
    // content. The caller must stop composing this sheet there, or it stays on screen.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
    ) {
        // Every argument is passed by position, so their order must track ConnectionModeContent's
        // parameter list exactly; the bare false in eighth place is a fixed value this sheet
        // always supplies. The modifier order matters: padding comes after verticalScroll, so the
        // 12dp bottom gap sits inside the scrolled content and scrolls with it.
        ConnectionModeContent(
            title,
            connectionState,
            isConnected,
            isConnectionLoading,
            isEnabled,
            availableConnectionModes,
            selectedConnectionModes,
            false,
            showDetails,
            showConnectionStatusRows,
            showHelpLink,
            onDismiss,
            showImportGuidance,
            showConnectionWarning,
            isCompact,
            grokAuthenticated,
            grokPaused,
            onRetryGrok,
            cursorAuthenticated,
            cursorConnectionPhase,
            cursorPaused,
            onRetryCursor,
            grokUsageLoading,
            grokUsageStale,
            cursorUsageLoading,
            cursorUsageStale,
            grokUsageWindow,
            onRetryGrokUsage,
            cursorUsageWindow,
            onRetryCursorUsage,
            onPauseCursor,
            showConnectionAdvanced,
            showConnectionErrorDetails,
            onResumeCursor,
            onPauseGrok,
            onResumeGrok,
            onSelectPresetMode,
            onSaveCurrentAsPreset,
            onDismissInlineWarning,
            presets,
            onDeletePreset,
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 12.dp),
            inlineWarningDismissible,
            footerBadgeCount,
        )
    }
}
