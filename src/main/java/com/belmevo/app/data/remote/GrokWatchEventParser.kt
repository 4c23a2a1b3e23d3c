/*
 * Wraps QuanemexCloudAPI's watch-event parsing as a function value, passing the message ID and
 * payload through unchanged.
 */
package com.belmevo.app.data.remote

internal class GrokWatchEventParser(
    private val api: QuanemexCloudAPI
) : (Int, String) -> QuanemexCloudAPI.GrokEvent? {
    override fun invoke(messageId: Int, payload: String): QuanemexCloudAPI.GrokEvent? {
        return api.parseGrokWatchEvent(messageId, payload)
    }
}
