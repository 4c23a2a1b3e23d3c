/*
 * Adapts operations.close into a suspend function value that takes the session id.
 */
package com.belmevo.app.ui.remote

internal fun closeCloudSessionRef(operations: RemoteSessionOperations): suspend (String) -> Unit =
    { sessionId -> operations.close(sessionId) }
