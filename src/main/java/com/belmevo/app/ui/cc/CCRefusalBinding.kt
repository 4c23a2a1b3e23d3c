package com.belmevo.app.ui.cc

/**
 * Binds Bridge's refusal detail to the bubble of its requestId.
 *
 * The refusal and its detail may arrive in either order. If neither identity
 * exists yet, the detail is retained until the next refusal.
 */
class CCRefusalBinding {
    private var lastRefused: Pair<String, String>? = null
    private var unbound: String? = null

    fun refused(bubbleId: String, requestId: String): String? {
        lastRefused = bubbleId to requestId
        return unbound.also { unbound = null }
    }

    /**
     * Returns the bubble the detail belongs to. It is null when the last
     * refused bubble is no longer bound to its requestId.
     */
    fun detail(requestId: String?, text: String, bubbleForRequest: (String) -> String?): String? {
        requestId?.let { return bubbleForRequest(it) }
        lastRefused?.let { (bubble, rid) ->
            if (bubbleForRequest(rid) == bubble) {
                lastRefused = null
                return bubble
            }
        }
        unbound = text
        return null
    }
}
