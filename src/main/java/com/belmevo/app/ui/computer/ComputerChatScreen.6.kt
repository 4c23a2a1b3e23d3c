package com.belmevo.app.ui.computer

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.ComputerErrorInfo
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors

/**
 * Held as a Float in dp units. Callers turn it into a Dp with `.dp`, as the text padding in
 * FeatureRow does.
 */
internal const val COMPUTER_CONTENT_LEADING_PADDING_DP = 8f

@Composable
private fun FeatureRow(text: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // The check icon is decorative, so its content description is null. Screen readers then
        // announce only the text beside it.
        Icon(
            imageVector = LucideIcons.Check,
            contentDescription = null,
            tint = QuanemexColors.brand,
            modifier = Modifier
                .padding(top = 2.dp)
                .size(14.dp)
        )
        // The start inset uses the shared constant, so feature text lines up with other computer
        // content that uses the same padding.
        ReadingText(
            text = text,
            modifier = Modifier.padding(start = COMPUTER_CONTENT_LEADING_PADDING_DP.dp),
            fontSize = 14.sp,
            color = QuanemexColors.textPrimary
        )
    }
}

// Readers and setters for the state held by the paper screen, its list and its messages.
private fun computerPaperState0(state: State<Boolean>) = state.value
/**
 * Each reader returns state.value at the moment it is called and keeps no copy. Calling one inside
 * a composable subscribes that scope, and the scope recomposes when the state changes.
 */
private fun computerPaperState1(state: State<Boolean>) = state.value
private fun computerPaperState2(state: State<List<ComputerChatMessage>>) = state.value
private fun computerPaperState3(state: State<String>) = state.value
private fun computerPaperState4(state: State<ComputerErrorInfo?>) = state.value
private fun computerPaperState5(state: State<Boolean>) = state.value
private fun computerPaperState6(state: State<String?>) = state.value
private fun computerPaperState7(state: State<Int>) = state.value
private fun computerPaperState8(state: State<ComputerCapabilityLimit?>) = state.value
private fun computerPaperState9(state: State<ComputerPendingApproval?>) = state.value
private fun computerPaperState10(state: State<ComputerApprovalState?>) = state.value
private fun computerPaperState11(state: State<Int>) = state.value
private fun computerPaperState12(state: State<ComputerServiceCapabilities>) = state.value
private fun computerPaperState13(state: State<Map<String, LinkTaskView>>) = state.value
private fun computerPaperState14(state: State<Map<String, String>>) = state.value
private fun computerPaperState15(state: State<Map<String, String>>) = state.value
private fun computerPaperState16(state: State<Map<String, String>>) = state.value
private fun computerPaperState17(state: State<Map<String, String>>) = state.value
private fun computerPaperState18(state: State<Map<String, ComputerObservation>>) = state.value
private fun computerPaperState19(state: State<Set<String>>) = state.value
private fun computerPaperState20(state: State<Map<String, String>>) = state.value
private fun computerPaperState21(state: State<Set<String>>) = state.value
private fun computerPaperState23(state: State<Boolean>) = state.value
/**
 * Writes intValue directly, so the index is stored as a primitive Int without boxing.
 */
private fun computerPaperSetIndex27(state: MutableIntState, value: Int) { state.intValue = value }
private fun computerPaperSetWindow30(state: MutableState<ComputerPaperWindow>, value: ComputerPaperWindow) { state.value = value }
private fun computerPaperState38(state: State<String>) = state.value
private fun computerPaperState39(state: State<Boolean>) = state.value
private fun computerPaperState40(state: State<Boolean>) = state.value
private fun computerPaperListState65(state: State<ComputerPaperWindow.Resolved>) = state.value
private fun computerPaperListState72(state: State<Boolean>) = state.value
private fun computerPaperListState73(state: State<List<ComputerChatMessage>>) = state.value
private fun computerPaperListState74(state: State<Int>) = state.value
/**
 * Replaces the whole set. Changing the current set in place would not be seen as a state write, so
 * readers would not update.
 */
private fun computerPaperListSetSelection106(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun computerPaperMessageSetText137(state: MutableState<String>, value: String) { state.value = value }
