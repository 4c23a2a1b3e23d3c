/*
 * Returns the value mapped to a session ID, or null when it is absent.
 */
package com.belmevo.app.data.remote

import java.util.concurrent.ConcurrentHashMap

private class GrokRouteLookup(
    private val map: ConcurrentHashMap<String, String>
) : (String) -> String? {
    override fun invoke(sessionId: String): String? = map[sessionId]
}
