/*
 * Builds and parses "event:" routes pairing an account with an event id, and picks and sanitizes
 * the subtitle shown for a push.
 */
package com.belmevo.app.service

import java.net.URLDecoder
import java.net.URLEncoder

object PushEventPolicy {
    val controls = setOf("approval", "attention", "question", "async")
    val kinds = controls + setOf(
        "complete", "failure", "undelivered", "reply", "reminder", "scheduled",
        "login", "payment", "expiry", "ended",
    )

    /**
     * Each part is URL-encoded before joining, so a '|' inside a value becomes %7C and cannot
     * split it; ("a b", "x|y") gives "event:a+b|x%7Cy".
     */
    fun route(account: String, event: String) =
        "event:" + listOf(account, event).joinToString("|") { URLEncoder.encode(it, "UTF-8") }

    fun parse(route: String): Pair<String, String>? = runCatching {
        val parts = route.removePrefix("event:").split('|').map { URLDecoder.decode(it, "UTF-8") }
        // The prefix is checked after splitting because removePrefix leaves other strings
        // unchanged; malformed percent escapes throw, and runCatching turns that into null.
        if (!route.startsWith("event:") || parts.size != 2 || parts.any(String::isBlank)) null
        else parts[0] to parts[1]
    }.getOrNull()

    /**
     * A reminder always uses the server text; otherwise a cached session title wins.
     */
    fun subtitle(kind: String?, cachedSessionTitle: String?, serverSubtitle: String) =
        cleanTitle(if (kind == "reminder" || cachedSessionTitle == null) serverSubtitle else cachedSessionTitle)

    // Encrypted titles are hidden; others lose control/bidi characters and are capped at 80 code points.
    fun cleanTitle(title: String) = if (title.startsWith("e2e:")) "" else title
        .replace(Regex("[\\p{Cntrl}\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069]"), " ")
        .replace(Regex("\\s+"), " ").trim().codePoints().limit(80).toArray().let { String(it, 0, it.size) }
}
