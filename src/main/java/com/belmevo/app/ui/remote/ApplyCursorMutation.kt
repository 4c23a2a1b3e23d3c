/*
 * Runs setCursorFlags through runMutation and stores in mutationFailed whether the returned Result
 * failed.
 */
package com.belmevo.app.ui.remote

import androidx.compose.runtime.MutableState

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cursor.CursorSession

internal suspend fun applyCursorMutation(
    pin: Boolean?,
    archive: Boolean?,
    api: QuanemexCloudAPI,
    session: CursorSession,
    isCurrent: () -> Boolean,
    model: RemoteAgentPickerModel,
    mutationFailed: MutableState<Boolean>
) {
    // Every call overwrites mutationFailed, so a success clears an earlier failure.
    runMutation(isCurrent, model) { setCursorFlags(pin, archive, api, session) }.also { result ->
        mutationFailed.value = result.isFailure
    }
}
