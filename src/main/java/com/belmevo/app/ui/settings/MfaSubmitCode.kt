/*
 * Passes the digits to onSubmitCode; a failed Result sets codeError and bumps clearTick, then
 * verifying is set false.
 */
package com.belmevo.app.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun submitMfaCode(
    onSubmitCode: suspend (String) -> Result<Unit>,
    digits: String,
    codeError: MutableState<TwoFactorError?>,
    clearTick: MutableIntState,
    verifying: MutableState<Boolean>
) {
    onSubmitCode(digits)
        .onFailure {
            codeError.value = twoFactorError(it)
            // Each failure gives clearTick a new value, even when codeError repeats.
            clearTick.intValue++
        }
    verifying.value = false
}
