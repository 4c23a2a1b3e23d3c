/*
 * Sends the typed recovery code with the candidate's access token; on success it empties the field
 * and hands the candidate to onRecovered, otherwise it sets recoveryError, then clears recovering.
 */
package com.belmevo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.belmevo.app.data.remote.MfaSignInCandidate
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.RecoverException
import java.util.concurrent.CancellationException

internal suspend fun recoverMfa(
    api: QuanemexCloudAPI,
    candidate: MfaSignInCandidate,
    onRecovered: (MfaSignInCandidate) -> Unit,
    recoveryCode: MutableState<String>,
    recoveryError: MutableState<String?>,
    recovering: MutableState<Boolean>
) {
    try {
        api.mfaRecover(recoveryCode.value, candidate.accessToken)
        // Reached only when mfaRecover did not throw, so a failed attempt keeps the typed code.
        recoveryCode.value = ""
        onRecovered(candidate)
    } catch (error: CancellationException) {
        // Cancellation must keep propagating to the calling coroutine.
        throw error
    } catch (error: RecoverException) {
        recoveryError.value = TwoFactorCopy.message(error.failure)
    } catch (error: Exception) {
        recoveryError.value = TwoFactorCopy.cloudMessage(error)
    }
    recovering.value = false
}
