/*
 * Shows caller content in a full-height modal bottom sheet with the app background colour and
 * rounded top corners, and gives everything inside a default text style. onDismiss goes straight
 * through as the dismiss request, so the caller decides when the sheet leaves composition.
 */
package com.belmevo.app.ui.session

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors

/**
 * Wrapper around [ModalBottomSheet] with a fixed setup:
 *   - `skipPartiallyExpanded = true` so the sheet opens at full height.
 *   - no drag handle.
 *   - `contentWindowInsets = { WindowInsets.navigationBars }` so the content
 *     stays clear of the system nav bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentSessionSheet(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Remembered so the expanded state survives recomposition instead of resetting each pass.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Status bar padding plus 8dp keeps the top edge below the status bar at full height; zero
    // tonal elevation keeps the container the plain background colour.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .statusBarsPadding()
            .padding(top = 8.dp),
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
        containerColor = QuanemexColors.background,
        tonalElevation = 0.dp,
        dragHandle = null,
        contentWindowInsets = { WindowInsets.navigationBars }
    ) {
        // Content text inherits 16sp, zero letter spacing and no extra font padding unless it sets
        // its own style.
        CompositionLocalProvider(
            LocalTextStyle provides TextStyle(
                fontSize = 16.sp,
                letterSpacing = 0.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        ) {
            content()
        }
    }
}
