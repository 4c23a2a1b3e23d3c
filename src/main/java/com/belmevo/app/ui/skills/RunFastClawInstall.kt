package com.belmevo.app.ui.skills

import androidx.compose.runtime.MutableState

/** Install the fast-claw skill from [fastClawUrl] and report the result. */
internal fun runFastClawInstall(
    viewModel: SkillsViewModel,
    fastClawUrl: MutableState<String>,
    onDismiss: () -> Unit,
    fastClawError: MutableState<String>,
) {
    // A null error means the install succeeded and closes the dialog; any other value is shown as
    // the error message.
    viewModel.installFastClawSkill(fastClawUrl.value) { error ->
        if (error == null) onDismiss() else fastClawError.value = error
    }
}
