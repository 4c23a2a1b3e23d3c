/*
 * Renders a modal account switcher driven by three pieces of local Compose state: the stored
 * accounts other than the signed-in one, the uid whose switch is in flight, and the last switch
 * error. Taps in SwitchableAccountRow go up to callbacks in AccountSwitcherSheet, which call the
 * view model and then update that state. Each recomposition rebuilds the spinner, the enabled
 * flags and the error text from it. A non-null switching uid works as a single lock: it blocks
 * outside dismissal, disables every row, Add account and Done, and makes repeated taps return
 * early, so at most one switch runs at a time.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belmevo.app.data.remote.StoredAccount
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Dialog for switching between stored accounts.
 *
 * - Shows the current account at the top (not selectable).
 * - Lists every other stored account; tapping one switches via
 *   [SettingsViewModel.switchAccount] and closes the dialog on success.
 * - Trailing "Sign out and remove" per row calls [SettingsViewModel.removeAccount].
 * - An "Add account" row and a Done button at the bottom.
 * - On switch failure, the row shows a spinner while switching and then an
 *   error message is shown below the list.
 * - While a switch is in progress, the dialog cannot be dismissed and all
 *   actions are disabled.
 */
@Composable
fun AccountSwitcherSheet(
    viewModel: SettingsViewModel,
    onDismiss: () -> Unit,
    onAddAccount: () -> Unit,
) {
    // Captured at composition and used both by the initial filter and by the refilter after a
    // removal, so the signed-in account is never offered as a switch target.
    val currentUserId = viewModel.currentUserId
    // Remembered, so storedAccounts() is queried only when the sheet enters composition. Later
    // changes in the view model are not picked up unless this state is reassigned, and only
    // onRemove does that.
    val accounts = remember {
        mutableStateOf(viewModel.storedAccounts().filter { it.uid != currentUserId })
    }
    // Uid of the account being switched to, or null when idle. It doubles as the busy flag checked
    // by dismissal, by every clickable's enabled flag and by the early returns in the callbacks.
    val switchingUid = remember { mutableStateOf<String?>(null) }
    // Last failure text. It is cleared at the start of each new attempt, so a stale message does
    // not sit beside a fresh spinner.
    val switchError  = remember { mutableStateOf<String?>(null) }

    // Outside taps and back presses reach onDismissRequest, which is ignored while a switch is
    // running. This keeps the sheet open until the result arrives.
    Dialog(
        onDismissRequest = {
            if (switchingUid.value == null) onDismiss()
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The platform default width is turned off, so the width comes from here: 92% of the
        // window, about 331dp on a 360dp-wide screen.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(vertical = 24.dp),
            shape = RoundedCornerShape(20.dp),
            color = QuanemexColors.surfaceLight,
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    text = L10n.switchAccount,
                    color = QuanemexColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(16.dp))

                // Current account header (not selectable).
                Text(
                    text = L10n.currentAccount.uppercase(),
                    color = QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.8.sp,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                // The current account row has no click handler. It only shows the email, or the
                // not-logged-in text when userEmail is null.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(QuanemexColors.accentSoft)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) takes the width left over by the check icon, and a single
                    // ellipsized line keeps a long address from pushing the icon off the row.
                    Text(
                        text = viewModel.userEmail ?: L10n.notLoggedIn,
                        color = QuanemexColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    Icon(
                        imageVector = LucideIcons.check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = QuanemexColors.accent,
                    )
                }

                // Stored accounts (tap to switch, trailing remove).
                if (accounts.value.isNotEmpty()) {
                    // The header and rows are emitted only when at least one other account exists,
                    // so removing the last one collapses the whole section.
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = L10n.switchAccount.uppercase(),
                        color = QuanemexColors.textTertiary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.8.sp,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                    // Each row gets switching true only for the in-flight uid and enabled only
                    // while idle. During a switch, one row shows a spinner and all rows stop
                    // responding.
                    accounts.value.forEach { account ->
                        SwitchableAccountRow(
                            account = account,
                            switching = switchingUid.value == account.uid,
                            enabled = switchingUid.value == null,
                            onSwitch = {
                                if (switchingUid.value != null) return@SwitchableAccountRow
                                switchError.value = null
                                switchingUid.value = account.uid
                                viewModel.switchAccount(account.uid) { result ->
                                    switchingUid.value = null
                                    // switchingUid is cleared before branching, so a failed
                                    // attempt re-enables every row along with the Add account and
                                    // Done controls.
                                    if (result.isSuccess) {
                                        onDismiss()
                                    } else {
                                        // Uses the exception's message, and falls back to the
                                        // localized text when the result carries no exception or
                                        // its message is null.
                                        switchError.value = result.exceptionOrNull()
                                            ?.message
                                            ?: L10n.accountSwitchFailed
                                    }
                                }
                            },
                            onRemove = {
                                if (switchingUid.value != null) return@SwitchableAccountRow
                                viewModel.removeAccount(account.uid)
                                accounts.value =
                                    viewModel.storedAccounts().filter {
                                        // After a removal the list is re-read from the view model
                                        // rather than edited locally. The same current-user filter
                                        // is applied, so the rows match what storedAccounts() now
                                        // returns.
                                        it.uid != currentUserId
                                    }
                            },
                        )
                    }
                }

                // Error banner
                switchError.value?.let { err ->
                    Spacer(Modifier.height(10.dp))
                    // Stays visible until the next switch attempt clears it. Removing an account
                    // or tapping Add account does not reset it.
                    Text(
                        text = err,
                        color = QuanemexColors.error,
                        fontSize = 13.sp,
                    )
                }

                // Add account is disabled while switching and otherwise only forwards to
                // onAddAccount. The sheet neither closes nor refreshes its remembered list here.
                Spacer(Modifier.height(16.dp))
                // Add account row and Done button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(enabled = switchingUid.value == null) { onAddAccount() }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = LucideIcons.plus,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = QuanemexColors.accent,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = L10n.addAccount,
                        color = QuanemexColors.accent,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }

                Spacer(Modifier.height(8.dp))
                // Done calls onDismiss directly and follows the same idle-only rule as outside
                // dismissal.
                TextButton(
                    onClick = onDismiss,
                    enabled = switchingUid.value == null,
                    modifier = Modifier.align(Alignment.End),
                ) {
                    Text(
                        text = L10n.done,
                        color = QuanemexColors.textSecondary,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws one stored account. The whole row triggers onSwitch and a smaller trailing label triggers
 * onRemove, and both are gated by the same enabled flag passed from the parent.
 */
@Composable
private fun SwitchableAccountRow(
    account: StoredAccount,
    switching: Boolean,
    enabled: Boolean,
    onSwitch: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onSwitch)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = LucideIcons.userRound,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = QuanemexColors.textSecondary,
        )
        Spacer(Modifier.width(12.dp))
        // A blank email, including one made only of spaces, falls back to the uid, so the row
        // still shows an identifier.
        Text(
            text = account.email.ifBlank { account.uid },
            color = QuanemexColors.textPrimary,
            fontSize = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        // The spinner replaces the remove label, so the account being switched to offers no remove
        // target mid-switch, apart from the enabled flag.
        if (switching) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = QuanemexColors.accent,
                strokeWidth = 2.dp,
            )
        } else {
            // The label has its own clickable nested inside the row's, so a tap on it runs
            // onRemove rather than onSwitch.
            Text(
                text = L10n.signOutAndRemove,
                color = QuanemexColors.error,
                fontSize = 12.sp,
                maxLines = 1,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(enabled = enabled, onClick = onRemove)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
    }
}
