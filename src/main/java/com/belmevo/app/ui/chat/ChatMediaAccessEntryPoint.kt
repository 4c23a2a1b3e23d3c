package com.belmevo.app.ui.chat

import com.belmevo.app.data.remote.QuanemexCloudAPI

/** Gives chat media loading access to the shared [QuanemexCloudAPI]. */
interface ChatMediaAccessEntryPoint {
    /**
     * Implementations supply the client used to load chat media.
     */
    fun api(): QuanemexCloudAPI
}
