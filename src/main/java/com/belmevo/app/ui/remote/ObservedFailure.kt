package com.belmevo.app.ui.remote

/**
 * Builds the failure explanation for [hostId] from the failed host, the
 * current time and this device's id.
 */
internal suspend fun RemoteSessionController.explainFailure(hostId: String): RemoteFailureExplanation = RemoteFailureExplanation.observed(operations.failureHost(hostId), nowMillis(), operations.deviceId())
