/*
 * Refreshes the model, waits for that refresh's job to finish, then reports success from
 * refreshFailed.
 */
package com.belmevo.app.ui.remote

internal suspend fun refreshSucceeded(model: RemoteAgentPickerModel): Boolean {
    model.refresh(true, false).join()
    return !model.state.value.refreshFailed
}
