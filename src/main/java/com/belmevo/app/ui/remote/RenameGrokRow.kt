package com.belmevo.app.ui.remote

import com.belmevo.app.data.remote.QuanemexCloudAPI

/**
 * Grok uses its own session type, nested in QuanemexCloudAPI.
 */
internal suspend fun renameGrokRow(
    api: QuanemexCloudAPI,
    session: QuanemexCloudAPI.GrokSession,
    title: String
): QuanemexCloudAPI.GrokSession = api.renameGrokSession(session, title)
