/*
 * Combines the latest open request, which may be null, and the Grok session list into one pair,
 * the shape OpenRequestCollector takes. Because the class is private, it can be used only within
 * this file.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentOpenRequests

private class RequestSessionsPairing : suspend (
    AgentOpenRequests.Request?,
    List<QuanemexCloudAPI.GrokSession>,
) -> Pair<
    AgentOpenRequests.Request?,
    List<QuanemexCloudAPI.GrokSession>,
> {
    override suspend fun invoke(
        request: AgentOpenRequests.Request?,
        sessions: List<QuanemexCloudAPI.GrokSession>,
    ): Pair<
        AgentOpenRequests.Request?,
        List<QuanemexCloudAPI.GrokSession>,
    > = request to sessions
}
