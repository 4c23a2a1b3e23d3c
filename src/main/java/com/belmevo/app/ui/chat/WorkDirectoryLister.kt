/*
 * Suspending function value that lists a directory path through the connection view model, always
 * using the work context captured at construction.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.codex.CodexConnectionViewModel

internal class WorkDirectoryLister(
    private val codexViewModel: CodexConnectionViewModel,
    private val work: AgentWorkContext
) : suspend (String) -> QuanemexCloudAPI.CCDirListing {
    override suspend fun invoke(path: String): QuanemexCloudAPI.CCDirListing {
        // Every call reuses the same work context, so listing under a different work context needs
        // a new lister.
        return codexViewModel.listWorkDirectory(path, work)
    }
}
