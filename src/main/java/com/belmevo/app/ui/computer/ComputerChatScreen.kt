package com.belmevo.app.ui.computer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.ComputerErrorInfo
import com.belmevo.app.ui.chat.QuanemexComputerSessionPolicy
import com.belmevo.app.ui.chat.QuanemexStickyPromptState
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// Content of the computer paper: the install ad, or the notices, the message list
// with its placeholder, then the billing button and the offline footer.
@Composable
private fun ComputerPaperContent(
    context: Context,
    banner: State<String?>,
    loading: State<Boolean>,
    connected: State<Boolean>,
    paired: State<Boolean>,
    messages: State<List<ComputerChatMessage>>,
    queuedCount: State<Int>,
    capabilityLimit: State<ComputerCapabilityLimit?>,
    hidesApprovalLimit: Boolean,
    bannerDismissed: MutableState<Boolean>,
    paperMessages: List<ComputerChatMessage>,
    resolved: ComputerPaperWindow.Resolved,
    model: ComputerViewModel,
    selectedWindow: MutableState<ComputerPaperWindow?>,
    windows: List<ComputerPaperWindow>,
    stickyPromptState: QuanemexStickyPromptState,
    listVisible: State<Boolean>,
    pinned: State<Boolean>,
    waiting: State<Boolean>,
    errorInfo: State<ComputerErrorInfo?>,
    errorText: State<String?>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(QuanemexColors.SurfaceLight)
    ) {
        // The install ad replaces the notices and the list entirely. Its weight of 1f keeps the
        // billing button and footer pinned below it.
        if (banner.value == null && !loading.value &&
            QuanemexComputerSessionPolicy.showsInstallAd(connected.value, paired.value)
        ) {
            ComputerInstallAd(Modifier.weight(1f).fillMaxWidth())
        } else {
            if (messages.value.isEmpty() &&
                QuanemexComputerSessionPolicy.showsDisconnected(connected.value, paired.value)
            ) {
                ReadingText(
                    L10n.computerDisconnected,
                    Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    QuanemexColors.TextSecondary,
                    12.sp,
                )
            }
            if (queuedCount.value > 0) {
                ReadingText(
                    ComputerV2RelayPolicy.queuedCopy(L10n.isZh),
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    QuanemexColors.TextSecondary,
                    12.sp,
                )
            }
            // An Approval limit is dropped when hidesApprovalLimit is set. Every other limit
            // always shows its notice.
            capabilityLimit.value
                ?.takeUnless { it == ComputerCapabilityLimit.Approval && hidesApprovalLimit }
                ?.let { limit ->
                    ReadingText(
                        ComputerV2RelayPolicy.capabilityLimitCopy(limit, L10n.isZh),
                        Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        QuanemexColors.TextSecondary,
                        12.sp,
                    )
                }
            banner.value?.let { text ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ReadingText(text, Modifier.weight(1f), QuanemexColors.TextSecondary, 12.sp)
                    // Dismissing only sets the flag and does not clear banner.value here, so the
                    // banner stays until that flag is applied upstream.
                    TextButton(onClick = { bannerDismissed.value = true }) {
                        ReadingText(L10n.btnDismiss, Modifier)
                    }
                }
            }
            // Weight 1f gives the list whatever height the notices above and the footer rows below
            // leave over.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The id lookup reads messages.value when called, not when composed, and gives -1
                // when no message has that id.
                ComputerPaperList(
                    paperMessages,
                    messages.value,
                    resolved,
                    model.sendCount,
                    { id: String -> messages.value.indexOfFirst { it.id == id } },
                    { window: ComputerPaperWindow -> selectedWindow.value = window },
                    windows,
                    model.linkFollower,
                    model::openLink,
                    listVisible.value,
                    listVisible.value && capabilityLimit.value == null && connected.value && banner.value == null,
                    pinned.value,
                    stickyPromptState,
                    Modifier.fillMaxSize(),
                )
                // The placeholder is drawn over the list in the same Box. It shows only while
                // there are no messages and no banner, and only during loading or waiting. The
                // loading flag is passed so it can tell those two apart.
                if (messages.value.isEmpty() && banner.value == null && (loading.value || waiting.value)) {
                    ComputerPaperPlaceholder(loading.value)
                }
            }
        }
        // The billing button and the offline footer sit outside the if/else, so they show under
        // the install ad as well as under the list.
        if (errorInfo.value?.offersBilling == true) {
            TextButton(onClick = { openBilling(context) }) {
                ReadingText(L10n.computerOpenBilling, Modifier)
            }
        }
        if (QuanemexComputerSessionPolicy.showsOfflineFooterError(
                connected.value,
                errorText.value,
                L10n.computerOffline,
            )
        ) {
            ReadingText(
                errorText.value ?: "",
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                QuanemexColors.Error,
                12.sp,
            )
        }
    }
}
