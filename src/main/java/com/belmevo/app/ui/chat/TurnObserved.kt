package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.ConnectionState

// A turn counts as observed only on a connected cloud link.
internal val turnObserved: suspend (Set<String>, String, ConnectionState, String) -> Boolean =
    { observedIds, sessionId, state, mode ->
        mode == "cloud" &&
            state == ConnectionState.CONNECTED &&
            observedIds.contains(sessionId)
    }
