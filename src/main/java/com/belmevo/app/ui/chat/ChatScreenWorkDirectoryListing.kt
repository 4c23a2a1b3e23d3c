/*
 * Lists a directory path inside the given agent work context by delegating to the connection view
 * model.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.CcConnectionViewModel

private class ChatScreenWorkDirectoryListing(
    private val ccViewModel: CcConnectionViewModel,
    private val work: AgentWorkContext
) : suspend (String) -> QuanemexCloudAPI.CCDirListing? {
    /**
     * The result passes straight through, so a null from listWorkDirectory reaches the caller as
     * null.
     */
    override suspend fun invoke(path: String): QuanemexCloudAPI.CCDirListing? =
        ccViewModel.listWorkDirectory(path, work)
}
