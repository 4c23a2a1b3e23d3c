/*
 * Renames a CC session through the cloud API and returns the session it gives back.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.remote.QuanemexCloudAPI

internal suspend fun renameCCRow(
    api: QuanemexCloudAPI,
    session: CCSession,
    title: String
): CCSession = api.renameCCSession(session, title)
