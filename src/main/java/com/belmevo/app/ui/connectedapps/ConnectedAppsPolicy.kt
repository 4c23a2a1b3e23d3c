/*
 * Holds stateless checks and list shaping for the connected-apps screen. URI parsing is wrapped in
 * runCatching, so malformed input yields false or null instead of throwing. authorizationState
 * uses query to split and decode the query string. matches, categories and recommended filter,
 * extend and rank the catalog against the user's connections.
 */
package com.belmevo.app.ui.connectedapps

import java.net.URI
import java.net.URLDecoder

object ConnectedAppsPolicy {
    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    const val AUTH_LIFETIME_MS = 10 * 60 * 1000L

    fun isCallback(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "ai.quanemex.app" && uri.host == "connected-apps" && uri.rawPath == "/oauth"
    }.getOrDefault(false)

    fun authorizationState(value: String): String? = runCatching {
        val uri = URI(value)
        // A non-https URL, or one with no host, with user info or with a fragment, gives null
        // before the query is read.
        if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null || uri.fragment != null) {
            null
        } else {
            // state must appear exactly once and be non-blank, so "?state=a&state=b" gives null.
            query(uri)?.get("state")?.singleOrNull()?.takeIf(String::isNotBlank)
        }
    }.getOrNull()

    /**
     * Repeated keys keep their values in order, "a=b=c" maps a to "b=c", and a key without '='
     * gets "". A malformed percent escape makes URLDecoder throw, which nulls the whole map.
     */
    internal fun query(uri: URI): Map<String, List<String>>? = runCatching {
        uri.rawQuery.orEmpty()
            .split('&')
            .filter(String::isNotEmpty)
            .map {
                val parts = it.split('=', limit = 2)
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }
            .groupBy({ it.first }, { it.second })
    }.getOrNull()

    fun validCustomURL(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "https" && !uri.host.isNullOrBlank() &&
            uri.userInfo == null && uri.rawQuery == null && uri.fragment == null
    }.getOrDefault(false)

    fun matches(app: ConnectedAppDefinition, query: String, category: String): Boolean {
        val search = query.trim()
        // A non-blank search ignores the category and matches any of the three texts
        // case-insensitively.
        return if (search.isNotEmpty()) {
            listOf(app.name, app.description, app.descriptionZh).any { it.contains(search, true) }
        } else {
            category == "all" || app.category == category
        }
    }

    fun categories(
        declared: List<ConnectedAppCategory>,
        catalog: List<ConnectedAppDefinition>,
    ): List<ConnectedAppCategory> {
        val result = declared.distinctBy { it.id }.toMutableList()
        catalog.forEach { app ->
            if (result.none { it.id == app.category }) {
                val label = app.category.replaceFirstChar { it.uppercase() }
                // The fallback label capitalizes the id, for example "finance" becomes "Finance".
                // The last flag is true only when categories were declared.
                result += ConnectedAppCategory(app.category, label, label, declared.isNotEmpty())
            }
        }
        return result
    }

    fun recommended(
        catalog: List<ConnectedAppDefinition>,
        connections: List<ConnectedAppConnection>,
    ): List<ConnectedAppDefinition> {
        val connected = connections.map { it.appId }.toSet()
        // Counts connected apps per category. With no connections this is empty, so sorted is
        // empty and only featured apps fill the list.
        val affinity = catalog
            .filter { it.id in connected }
            .groupingBy { it.category }
            .eachCount()
        val unconnected = catalog.filter { it.id !in connected }
        val sorted = unconnected
            .filter { affinity.containsKey(it.category) }
            .sortedWith(compareByDescending<ConnectedAppDefinition> { affinity[it.category] ?: 0 }.thenByDescending { it.featured })
        val ranked = sorted
            .take(3)
            .toMutableList()
        val featured = unconnected.filter { it.featured }
        val usedCategories = ranked.map { it.category }.toMutableSet()
        // One featured app per category not yet covered, then fill up with remaining candidates.
        featured.forEach { app ->
            if (ranked.size < 6 && usedCategories.add(app.category)) ranked += app
        }
        // This pass adds featured apps whose category was already used, then affinity candidates,
        // skipping ids already present and stopping at 6.
        featured.plus(sorted).forEach { app ->
            if (ranked.size < 6 && ranked.none { it.id == app.id }) ranked += app
        }
        return ranked
    }
}
