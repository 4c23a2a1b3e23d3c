/*
 * Runs creation.closeOwned with an operations-backed closer and wraps any thrown exception as a
 * failed Result.
 */
package com.belmevo.app.ui.remote

internal suspend fun RemoteSessionController.closeOwnedResult(): Result<Unit> =
    runCatching { creation.closeOwned(closeCloudSessionRef(operations)) }
