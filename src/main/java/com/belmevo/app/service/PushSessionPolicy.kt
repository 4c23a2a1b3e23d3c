/*
 * Turns push fields into one "push:" route string and back, returning null for any combination it
 * cannot route exactly. route normalises the source and checks rules per source, then joins
 * URL-encoded parts with "|". parse undoes this and checks again by part count: 4 plain, 6 for pi,
 * 7 for kimi kap.
 */
package com.belmevo.app.service

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

/** 推送会话路由的纯逻辑；路由误差只能失败为 null，不能误切到其它纸张。 */
object PushSessionPolicy {
    private val computerSources = setOf("cc", "codex", "cursor", "grok", "kimi", "dsh", "opencode", "antigravity", "pi", "computer")
    private val sources = computerSources + setOf("fastclaw", "relay", "hermes")

    /**
     * Aliases are mapped first; any other name is lowercased and kept only if it is in sources, so
     * "Codex" gives "codex" and unknown names give null.
     */
    fun source(raw: String?): String? = when (raw?.lowercase(Locale.ROOT)) {
        "claudecode" -> "cc"
        "grokbuild" -> "grok"
        "myhermes" -> "hermes"
        "myopenclaw" -> "relay"
        null -> null
        else -> raw.lowercase(Locale.ROOT).takeIf { it in sources }
    }
    /**
     * Encoding each part keeps a literal "|" in a value from being read as a separator.
     * sourceDeviceId ?: "" keeps the fourth part present. Example: "claudecode", " abc ", "u1",
     * "d1" gives "push:cc|abc|u1|d1".
     */
    fun route(
        explicit: String?,
        source: String?,
        sessionId: String?,
        accountId: String? = null,
        sourceDeviceId: String? = null,
        runtimeKind: String? = null,
        kapOwner: String? = null,
        piOwnerEpoch: String? = null,
    ): String? = when {
        explicit == "login_devices" -> explicit
        // The placeholder session ids "new" and "home" cannot be routed, and neither can a blank
        // account.
        source(source) == null || sessionId?.trim()?.takeIf { it.isNotEmpty() && it !in setOf("new", "home") } == null
            || accountId?.ifBlank { null } == null -> null
        source(source) in computerSources && sourceDeviceId.isNullOrBlank() -> null
        source(source) in setOf("opencode", "antigravity", "antigravity") && runtimeKind != null && runtimeKind !in setOf("", "acp") -> null
        // A missing or blank runtimeKind counts as "rpc". kapOwner must be null. A "tui-extension"
        // epoch must be non-blank, at most 200 chars and free of NUL, and "rpc" takes no epoch.
        source(source) == "pi" && (
            ((runtimeKind ?: "rpc").ifBlank { null } ?: "rpc") !in setOf("rpc", "tui-extension") ||
                kapOwner != null || run {
                    val actualRuntime = (runtimeKind ?: "rpc").ifBlank { "rpc" }
                    (actualRuntime == "tui-extension" &&
                        (piOwnerEpoch.isNullOrBlank() || piOwnerEpoch.length > 200 || piOwnerEpoch.contains('\u0000'))) ||
                        (actualRuntime == "rpc" && piOwnerEpoch != null)
                }
            ) -> null
        source(source) == "kimi" && runtimeKind != null && runtimeKind !in setOf("", "acp", "kap") -> null
        source(source) == "kimi" && runtimeKind == "kap" && run {
            // These returns exit route itself, so unparsable owner JSON or a non-string serverId
            // or startedAt yields null.
            val owner = runCatching { JSONObject(kapOwner.orEmpty()) }.getOrNull() ?: return null
            val serverId = owner.opt("serverId") as? String ?: return null
            val startedAt = owner.opt("startedAt") as? String ?: return null
            serverId.isBlank() || startedAt.isBlank()
        } -> null
        else -> "push:" + listOfNotNull(
            source(source),
            sessionId!!.trim(),
            accountId,
            sourceDeviceId ?: "",
            if (source(source) == "pi") (runtimeKind ?: "rpc").ifBlank { "rpc" } else null,
            if (source(source) == "pi") (if ((runtimeKind ?: "rpc").ifBlank { "rpc" } == "tui-extension") piOwnerEpoch else "") else null,
            if (source(source) == "kimi" && runtimeKind == "kap") "kap" else null,
            if (source(source) == "kimi" && runtimeKind == "kap") JSONObject(kapOwner ?: "").getString("serverId") else null,
            if (source(source) == "kimi" && runtimeKind == "kap") JSONObject(kapOwner ?: "").getString("startedAt") else null,
        ).joinToString("|") { URLEncoder.encode(it, "UTF-8") }
    }

    /**
     * runCatching turns decode errors into null; the returns inside exit parse directly.
     */
    fun parse(route: String?): Target? = runCatching {
        if (route?.startsWith("push:") != true) return null
        val parts = route.removePrefix("push:").split('|').map { URLDecoder.decode(it, "UTF-8") }
        // The source must already be canonical, so an alias such as "claudecode" fails here
        // although route accepts it.
        if (parts.size !in setOf(4, 6, 7) || source(parts[0]) != parts[0] || parts[1].isBlank() ||
            parts[2].isBlank() || (parts[0] in computerSources && parts[3].isBlank()))
            return null
        if (parts.size == 6 && (parts[0] != "pi" || parts[4] !in setOf("rpc", "tui-extension") ||
                (parts[4] == "tui-extension" && (parts[5].isBlank() || parts[5].length > 200 || parts[5].contains('\u0000'))) ||
                (parts[4] == "rpc" && parts[5].isNotEmpty())))
            return null
        if (parts.size == 7 && (parts[0] != "kimi" || parts[4] != "kap" ||
                parts[5].isBlank() || parts[6].isBlank()))
            return null
        if (parts.size == 6) {
            Target(
                source = parts[0],
                sessionId = parts[1],
                accountId = parts[2],
                sourceDeviceId = parts[3],
                runtimeKind = parts[4],
                piOwnerEpoch = parts[5],
            )
        } else if (parts.size == 7)
            // Positional order puts parts[5] and parts[6] into kapServerId and kapStartedAt.
            Target(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6])
        else Target(parts[0], parts[1], parts[2], parts[3])
    }.getOrNull()

    data class Target(
        val source: String,
        val sessionId: String,
        val accountId: String = "",
        val sourceDeviceId: String = "",
        val runtimeKind: String = "",
        val kapServerId: String = "",
        val kapStartedAt: String = "",
        val piOwnerEpoch: String = "",
    ) {
        // Rebuilds the owner JSON that route read, only for kap targets.
        fun kapOwner(): JSONObject? =
            if (runtimeKind == "kap") JSONObject().put("serverId", kapServerId).put("startedAt", kapStartedAt) else null
    }

    /**
     * Keeps the revision only for an unchanged identity when it is positive and at least minimum;
     * otherwise it bumps. Example: previous "a", identity "b", revision 5 gives 6; an unchanged
     * identity with minimum 8 gives 8.
     */
    fun selectionRevision(previous: String?, identity: String, revision: Long, minimum: Long = 0): Long =
        if (previous == identity && revision > 0 && revision >= minimum) revision else maxOf(revision + 1, minimum)

    /**
     * Compares every field by data-class equality, and a blank visible accountId never matches.
     */
    fun sameVisiblePaper(visible: Target?, incoming: Target?): Boolean =
        visible != null && incoming != null && visible.accountId.isNotBlank() && visible == incoming

    /**
     * Falls back from mode to connectionMode, then "fastclaw". A blank or "new" session becomes
     * "home", which route rejects.
     */
    fun target(mode: String, connectionMode: String, sessionId: String?): Target = Target(
        source(mode) ?: when (connectionMode) {
            "myhermes" -> "hermes"
            "myopenclaw" -> "relay"
            else -> "fastclaw"
        },
        sessionId?.trim()?.takeIf { it.isNotEmpty() && it != "new" } ?: "home",
    )
}
