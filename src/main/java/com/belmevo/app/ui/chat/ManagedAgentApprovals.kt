/*
 * Turns agent permission and confirmation requests, given as JSON, into ManagedAgentApproval
 * records for the chat, and builds the JSON reply for the option the user picks. Each parser
 * checks the request's shape and returns null if a required field is missing or no usable choice
 * remains. kimiFamily and dsh pick which parser to run. Labels go through copy, which picks
 * Chinese or English from L10n.isZh(). Detail text goes through pretty, and the chosen Choice id
 * is passed to the matching answer builder.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.util.L10n
import org.json.JSONArray
import org.json.JSONObject

internal object ManagedAgentApprovals {
    /**
     * The limit counts code points, not UTF-16 chars, so text with emoji or other supplementary
     * characters is cut at the same visible length.
     */
    private const val DETAIL_LIMIT = 6_000

    private fun copy(zh: String, en: String) = if (L10n.isZh()) zh else en

    /**
     * Missing values and JSONObject.NULL give null, so listOfNotNull leaves out the detail.
     * Objects and arrays are indented by two spaces. A 6,001-code-point result keeps its first
     * 6,000 code points, and offsetByCodePoints ensures no surrogate pair is split.
     */
    private fun pretty(value: Any?): String? = value
        ?.takeIf { it != JSONObject.NULL }
        ?.let { raw ->
            when (raw) {
                is JSONObject -> raw.toString(2)
                is JSONArray -> raw.toString(2)
                else -> raw.toString()
            }
        }
        ?.let { detail ->
            if (detail.codePointCount(0, detail.length) <= DETAIL_LIMIT) detail
            else detail.substring(0, detail.offsetByCodePoints(0, DETAIL_LIMIT))
        }

    /**
     * Entries that are not strings, such as numbers or nested objects, are skipped rather than
     * converted, and a null array gives an empty list.
     */
    private fun strings(array: JSONArray?): List<String> = if (array == null) emptyList() else buildList {
        for (index in 0 until array.length()) {
            (array.opt(index) as? String)?.let(::add)
        }
    }

    /**
     * Entries that are not objects are skipped, so the result can be shorter than the array.
     */
    private fun objects(array: JSONArray?): List<JSONObject> = if (array == null) emptyList() else buildList {
        for (index in 0 until array.length()) {
            array.optJSONObject(index)?.let(::add)
        }
    }

    fun nativePermission(
        request: JSONObject,
        options: List<JSONObject>,
    ): ManagedAgentApproval? {
        if (request.optString("kind") != "permission") return null
        val requestId = request.optString("requestId").ifBlank { return null }
        val params = request.optJSONObject("params") ?: return null
        val tool = params.optJSONObject("toolCall") ?: return null
        // allow_always and reject_always both map to SCOPED. A blank optionId or an unknown kind
        // drops the option, and a blank name falls back to the id.
        val choices = options.mapNotNull { option ->
            val id = option.optString("optionId").ifBlank { return@mapNotNull null }
            val name = option.optString("name").ifBlank { id }
            when (option.optString("kind")) {
                "allow_once" -> ManagedAgentApproval.Choice(
                    id,
                    name,
                    ManagedAgentApproval.Style.ONCE,
                )

                "reject_once" -> ManagedAgentApproval.Choice(
                    id,
                    name,
                    ManagedAgentApproval.Style.DENY,
                )

                "allow_always", "reject_always" -> ManagedAgentApproval.Choice(
                    id,
                    name,
                    ManagedAgentApproval.Style.SCOPED,
                )

                else -> null
            }
        }
        // One unusable option rejects the whole request. For example, three options where one has
        // kind "custom" give two choices, 2 ≠ 3, so the result is null.
        if (choices.isEmpty() || choices.size != options.size) return null
        // rawInput is preferred. The content field is used only when rawInput is absent or JSON
        // null.
        val raw = tool.opt("rawInput").takeIf { it != null && it != JSONObject.NULL }
            ?: tool.opt("content")
        val title = tool.optString("title").ifBlank {
            copy("工具审批", "Tool approval")
        }
        val details = listOfNotNull(pretty(raw))
        val note = copy(
            "此决定适用于 Agent 标明的范围。",
            "This decision applies within the scope shown by the agent.",
        )
        return ManagedAgentApproval(
            id = requestId,
            title = title,
            details = details,
            choices = choices,
            scopeExplanation = note,
        )
    }

    fun openCode(request: JSONObject): ManagedAgentApproval? {
        if (request.optString("kind") != "permission") return null
        val requestId = request.optString("requestId").ifBlank { return null }
        val params = request.optJSONObject("params") ?: return null
        val tool = params.optJSONObject("toolCall") ?: return null
        val raw = tool.optJSONObject("rawInput")
        val resources = strings(raw?.optJSONArray("resources"))
        val save = strings(raw?.optJSONArray("save"))
        val title = when (val value = tool.optString("title")) {
            "shell" -> copy("Shell 命令", "Shell command")
            else -> value.ifBlank {
                copy("OpenCode 请求审批", "OpenCode approval")
            }
        }
        // Labels are fixed locally and ignore the option's own name. The "always" choice appears
        // only if rawInput lists rules to save, since those rules are shown as its scope.
        val choices = objects(params.optJSONArray("options")).mapNotNull { option ->
            when (option.optString("optionId")) {
                "once" -> ManagedAgentApproval.Choice(
                    "once",
                    copy("允许这次", "Allow once"),
                    ManagedAgentApproval.Style.ONCE,
                )

                "always" -> save.takeIf { it.isNotEmpty() }?.let {
                    ManagedAgentApproval.Choice(
                        "always",
                        copy("始终允许匹配项…", "Always allow matches…"),
                        ManagedAgentApproval.Style.SCOPED,
                    )
                }

                "reject" -> ManagedAgentApproval.Choice(
                    "reject",
                    copy("拒绝", "Deny"),
                    ManagedAgentApproval.Style.DENY,
                )

                else -> null
            }
        }
        // Unlike nativePermission, unknown options are dropped silently, and the request fails
        // only if none remain.
        if (choices.isEmpty()) return null
        // Resources become the visible details. If none are given, a single sentence saying the
        // scope is unspecified takes their place.
        val scope = resources.ifEmpty {
            listOf(copy("OpenCode 未提供具体操作范围。", "OpenCode did not specify the scope."))
        }
        val note = copy(
            "OpenCode 会将以下允许规则保存到当前项目。",
            "OpenCode will save these allow rules for the current project.",
        )
        return ManagedAgentApproval(
            id = requestId,
            title = title,
            details = scope,
            // Deny choices come first.
            choices = choices.sortedBy { if (it.style == ManagedAgentApproval.Style.DENY) 0 else 1 },
            scopeDetails = save,
            scopeExplanation = note,
        )
    }

    fun kimiNative(request: JSONObject): ManagedAgentApproval? {
        // Either flag marks a KAP request. nativeKind falls back to kind, so a plain kind of
        // "approval" is also accepted.
        val isKAP = request.optBoolean("kap") || request.optBoolean("nativeKAP")
        val nativeKind = request.optString("nativeKind").ifBlank {
            request.optString("kind")
        }
        if (!isKAP || nativeKind != "approval") return null
        val requestId = request.optString("requestId").ifBlank { return null }
        val nativeRequest = request.optJSONObject("request") ?: return null
        val title = nativeRequest.optString("action").ifBlank {
            copy("工具审批", "Tool approval")
        }
        val detail = pretty(nativeRequest.opt("tool_input_display"))
        val details = listOfNotNull(detail)
        // Deny and Cancel share the DENY style but keep distinct ids, and kimiNativeAnswer sends
        // that id as the decision.
        val choices = listOf(
            ManagedAgentApproval.Choice("rejected", copy("拒绝", "Deny"), ManagedAgentApproval.Style.DENY),
            ManagedAgentApproval.Choice("cancelled", copy("取消", "Cancel"), ManagedAgentApproval.Style.DENY),
            ManagedAgentApproval.Choice("approved", copy("允许", "Allow"), ManagedAgentApproval.Style.ONCE),
        )
        return ManagedAgentApproval(requestId, title, details, choices)
    }

    /**
     * The checks run in order: a non-blank unsupportedReason blocks everything, then the
     * isOpenCode flag wins over KAP flags, and everything else goes to the generic options parser.
     */
    fun kimiFamily(
        request: JSONObject,
        isOpenCode: Boolean,
    ): ManagedAgentApproval? =
        if (request.optJSONObject("params")?.optString("unsupportedReason")?.isNotBlank() == true) {
            null
        } else if (isOpenCode) {
            openCode(request)
        } else if (request.optBoolean("kap") || request.optBoolean("nativeKAP")) {
            kimiNative(request)
        } else {
            nativePermission(request, objects(request.optJSONObject("params")?.optJSONArray("options")))
        }

    /**
     * Only once-kinds with a non-blank optionId survive. Every option passed on therefore maps to
     * a choice, so nativePermission's count check cannot fail, and "always" options are dropped
     * silently.
     */
    fun dshOptions(params: JSONObject): List<JSONObject> = objects(params.optJSONArray("options"))
        .filter { option ->
            option.optString("kind") in setOf("allow_once", "reject_once") &&
                option.optString("optionId").isNotBlank()
        }

    fun dsh(request: JSONObject): ManagedAgentApproval? {
        val params = request.optJSONObject("params") ?: return null
        return nativePermission(request, dshOptions(params))
    }

    /**
     * The confirm id is read from the top-level "id" field, not "requestId" as in the other
     * parsers.
     */
    fun pi(request: JSONObject): ManagedAgentApproval? {
        if (request.optString("method") != "confirm") return null
        val id = request.optString("id").ifBlank { return null }
        val title = request.optString("title").ifBlank {
            copy("Pi 请求确认", "Pi confirmation")
        }
        val message = request.optString("message")
        // The message is shown only when the key is present and its text is not blank.
        val details = listOfNotNull(message.takeIf { request.has("message") && it.isNotBlank() })
        val choices = listOf(
            ManagedAgentApproval.Choice("deny", copy("拒绝", "Deny"), ManagedAgentApproval.Style.DENY),
            ManagedAgentApproval.Choice("allow", copy("允许这次", "Allow once"), ManagedAgentApproval.Style.ONCE),
        )
        return ManagedAgentApproval(id, title, details, choices)
    }

    /**
     * The reply nests the chosen optionId inside outcome and marks it as "selected".
     */
    fun acpAnswer(choice: String): JSONObject = JSONObject()
        .put("outcome", JSONObject().put("outcome", "selected").put("optionId", choice))

    fun openCodeAnswer(choice: String): JSONObject = JSONObject().put("decision", choice)

    fun kimiNativeAnswer(choice: String): JSONObject = JSONObject()
        .put("kind", "approval")
        .put("decision", choice)

    /**
     * Only the "allow" id confirms. Any other id, such as "deny", sends false.
     */
    fun piAnswer(choice: String): JSONObject = JSONObject().put("confirmed", choice == "allow")
}
