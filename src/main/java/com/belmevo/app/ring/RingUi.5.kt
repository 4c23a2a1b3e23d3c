package com.belmevo.app.ring

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.belmevo.app.util.L10n

private fun keyInputText(state: MutableState<String>): String = state.value

private fun migrationCodeText(state: MutableState<String>): String = state.value

private fun nameInputText(state: MutableState<String>): String = state.value

private fun addressInputText(state: MutableState<String>): String = state.value

private fun accountText(state: MutableState<String?>): String? = state.value

private fun isMigrationOptionsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMigrationOptionsOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isMigrationDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMigrationDialogOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun boundAddressText(state: MutableState<String?>): String? = state.value

private fun isCodeDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setCodeDialogOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun onUriPicked(
    model: RingViewModel,
    accountState: MutableState<String?>,
    boundState: MutableState<String?>,
    uri: Uri?,
) {
    // Only applies the picked file while the account and bound address are still the ones it was picked for.
    if (uri != null && accountText(accountState) != null &&
        accountText(accountState) == model.account.value &&
        boundAddressText(boundState) == model.ring.boundAddress
    ) {
        model.ring.selectR2Update(uri)
    }
    // Both snapshots are cleared whether or not the file was applied, so a stale account or
    // address can never match a later pick.
    setAccountTextFromPick(accountState, null)
    setBoundAddressTextFromPick(boundState, null)
}

/**
 * Resets the bound address and code to empty, the same state confirm leaves behind.
 */
private fun clearMigrationFieldsForCode(boundState: MutableState<String?>, codeState: MutableState<String>) {
    setBoundAddressText(boundState, null)
    setMigrationCode(codeState, "")
}

private fun onMigrationCodeChanged(state: MutableState<String>, it: String) {
    // The code input is capped at 80 characters.
    setMigrationCode(state, it.take(80))
}

@Composable
private fun MigrationStepsColumn(codeState: MutableState<String>) {
    Column {
        Text(L10n.ringMigrationSteps)
        val codeValue = migrationCodeText(codeState)
        val onCodeValueChange = remember(codeState) { { text: String -> onMigrationCodeChanged(codeState, text) } }
        OutlinedTextField(
            value = codeValue,
            onValueChange = onCodeValueChange,
            singleLine = true,
            label = { Text(L10n.ringMigrationCode) },
        )
    }
}

private fun onMigrationConfirm(
    model: RingViewModel,
    s: String,
    accountState: State<String?>,
    codeState: MutableState<String>,
    boundState: MutableState<String?>,
) {
    // The ring is added only if the account is still the one captured when migration began;
    // otherwise the code is dropped.
    if (model.account.value == ringAccountValue(accountState)) {
        // Discovery is stopped before adding, so scanning is not running while the add starts.
        model.ring.stopDiscovery()
        model.ring.add(s, migrationCodeText(codeState))
    }
    // The fields are reset even when the account changed and nothing was added.
    setBoundAddressText(boundState, null)
    setMigrationCode(codeState, "")
}

@Composable
private fun MigrationCodeButton(
    model: RingViewModel,
    accountState: State<String?>,
    s: String,
    codeState: MutableState<String>,
    boundState: MutableState<String?>,
) {
    // The button is enabled only when the text parses to a non-null code, but the raw text, not
    // the parsed value, is what confirm passes on.
    val parsed = RingProtocol.migrationCode(migrationCodeText(codeState))
    val enabled = parsed != null
    // Keyed on every captured argument, so the click handler is rebuilt whenever the model or any
    // state holder changes.
    val onClick = remember(model, accountState, s, codeState, boundState) {
        { onMigrationConfirm(model, s, accountState, codeState, boundState) }
    }
    TextButton(
        onClick = onClick,
        enabled = enabled,
    ) {
        Text(L10n.ringMigrationConfirm)
    }
}

private fun clearMigrationFieldsFromReset(boundState: MutableState<String?>, codeState: MutableState<String>) {
    setBoundAddressText(boundState, null)
    setMigrationCode(codeState, "")
}

@Composable
private fun ClearButton(boundState: MutableState<String?>, codeState: MutableState<String>) {
    val onClick = remember(boundState, codeState) { { clearMigrationFieldsFromReset(boundState, codeState) } }
    TextButton(onClick = onClick) {
        Text(L10n.ringMigrationClear)
    }
}

private fun createMigrationCodeOne(
    model: RingViewModel,
    dialogOpen: MutableState<Boolean>,
    accountState: State<String?>,
) {
    // The dialog closes first, even when the account changed and no code is created.
    setMigrationDialogOpen(dialogOpen, false)
    if (model.account.value == ringAccountValue(accountState)) {
        // The argument selects the migration code type: 1 here, 2 in the second-type handler.
        model.ring.createMigrationCode(1)
    }
}

private fun createMigrationCodeTwo(
    model: RingViewModel,
    dialogOpen: MutableState<Boolean>,
    accountState: State<String?>,
) {
    setMigrationDialogOpen(dialogOpen, false)
    if (model.account.value == ringAccountValue(accountState)) {
        model.ring.createMigrationCode(2)
    }
}

@Composable
private fun MigrationTypeButtons(
    dialogOpen: MutableState<Boolean>,
    model: RingViewModel,
    accountState: State<String?>,
) {
    Column {
        TextButton(
            onClick = remember(dialogOpen, model, accountState) {
                { createMigrationCodeOne(model, dialogOpen, accountState) }
            },
        ) {
            Text(
                L10n.ringSwitchToV1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        TextButton(
            onClick = remember(dialogOpen, model, accountState) {
                { createMigrationCodeTwo(model, dialogOpen, accountState) }
            },
        ) {
            Text(
                L10n.ringMigrationTypeV2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

private fun hideMigrationDialog(state: MutableState<Boolean>) {
    setMigrationDialogOpen(state, false)
}

@Composable
private fun CancelButton(dialogOpen: MutableState<Boolean>) {
    val onClick = remember(dialogOpen) { { hideMigrationDialog(dialogOpen) } }
    TextButton(onClick = onClick) {
        Text(L10n.actionCancel)
    }
}

private fun hideMigrationOptions(state: MutableState<Boolean>) {
    setMigrationDialogOpen(state, false)
}

private fun dismissMigrationOptions(state: MutableState<Boolean>, state1: MutableState<String?>) {
    // Closing the options also forgets the account they were opened for, so later account checks
    // cannot match it.
    setMigrationOptionsOpen(state, false)
    setAccountText(state1, null)
}
