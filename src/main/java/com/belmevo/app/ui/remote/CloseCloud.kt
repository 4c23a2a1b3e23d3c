package com.belmevo.app.ui.remote

import kotlinx.coroutines.Job

internal suspend fun RemoteSessionController.closeCloudAfter(prior: Job?, owner: Job?) {
    // The prior job is joined before the owner, and null jobs are skipped.
    prior?.join()
    owner?.join()
    // Close the cloud link only after the attempt owner stops.
    closeCloudSession()
}
