package com.belmevo.app.ui.remote

import java.util.concurrent.CancellationException

@Suppress("TooGenericExceptionCaught")
suspend fun RemoteMediaSession.refreshHostFeatures(refresh: suspend () -> List<String>?) {
    // Clear a stale unavailable flag before retrying.
    if (fileFeaturesUnavailable) {
        fileFeaturesUnavailable = false
        publish()
    }
    val result = try {
        Result.success(refresh())
    } catch (error: CancellationException) {
        // Rethrow cancellation so a cancelled refresh is never recorded as a failure.
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
    // A failed refresh only marks file features unavailable when none are known yet.
    if (result.isFailure && current() && fileHostFeatures == null) {
        fileFeaturesUnavailable = true
        publish()
    }
    // A successful empty answer while viewing or controlling means the host has no file features.
    val hostFeatures = result.getOrNull()
        ?: if (result.isSuccess &&
            presentation.phase in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling)
        ) emptyList() else null
    // Answers arriving after this session stopped being current are dropped.
    hostFeatures?.takeIf { current() }?.let { features ->
        fileHostFeatures = features
        files?.hostFeatures(features)
        publish()
    }
}
