package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCOption
import com.belmevo.app.data.model.CCQuestion
import com.belmevo.app.util.L10n
import org.json.JSONArray
import org.json.JSONObject

/** Decide whether a terminal prompt is a point-and-choose question that the phone can answer. */
fun isTermAskQuestion(prompt: CCFrame.TermPrompt): Boolean =
    prompt.kind != "permission" && (prompt.multiSelect || prompt.options.any { it.isOther })

/** Adapt a terminal question into the shared question-card model. */
fun termAsk(prompt: CCFrame.TermPrompt): CCAskRequest = CCAskRequest(
    requestId = prompt.promptId,
    questions = listOf(
        CCQuestion(
            question = prompt.title.ifEmpty { L10n.ccQuestionTitle },
            header = prompt.detail,
            multiSelect = prompt.multiSelect,
            options = prompt.options.filterNot { it.isOther }.map { CCOption(it.label, it.description, null) },
            allowsOther = true,
        )
    ),
    termId = prompt.termId,
)

/**
 * Convert phone question-card answers back to terminal answers. Values that match an option label
 * are sent as that option's index; any other value is sent as typed text.
 */
fun termAnswers(answers: Map<String, List<String>>, questions: List<CCQuestion>): JSONArray =
    JSONArray().apply {
        for (question in questions) {
            // Questions with no entry in the answers map are left out of the result entirely.
            val selected = answers[question.question] ?: continue
            val ids = JSONArray()
            var otherText: String? = null
            for (value in selected) {
                val index = question.options.indexOfFirst { it.label == value }
                // Only the last unmatched value survives as otherText. If two labels are equal,
                // the first option's index is sent.
                if (index >= 0) ids.put(index) else otherText = value
            }
            put(JSONObject()
                .put("question", question.question)
                .put("selected", ids)
                .apply { otherText?.let { put("otherText", it) } })
        }
    }

/**
 * Strips whitespace and box-drawing bars so that wrapped terminal text compares equal to the tool
 * input. For example, "Pick │ one" becomes "Pickone".
 */
private fun compactQuestion(text: String) = buildString {
    for (ch in text) {
        if (!ch.isWhitespace() && ch != '│' && ch != '┃') append(ch)
    }
}

/**
 * Pair the current ask with the AskUserQuestion tool call that produced it, so that only that record
 * is hidden. The ask counts as resolved once a matching tool result is present.
 */
fun reconcileAskPresentation(
    blocks: List<CCBlock>,
    ask: CCAskRequest?,
): CCAskPresentation {
    if (ask == null) return CCAskPresentation()
    val notReady = CCAskPresentation(questions = ask.questions)
    if (ask.questions.isEmpty()) return notReady
    // Only runner asks whose id starts with "tui-ask:" carry a tool-use id. It is the second colon
    // field, so "tui-ask:abc:1" gives "abc".
    val requestedId = ask.requestId
        .takeIf { ask.runner && it.startsWith("tui-ask:") }
        ?.split(':')
        ?.getOrNull(1)
    // A result for the requested id already exists, so the ask is resolved and no block needs
    // hiding.
    if (requestedId != null && blocks.any { it.kind == CCBlockKind.ToolResult && it.toolUseId == requestedId }) {
        return CCAskPresentation(questions = ask.questions, resolved = true)
    }

    val currentTurn = blocks.indexOfLast { b -> b.kind == CCBlockKind.User }
    val tuiAskIndex = blocks.indexOfLast { b ->
        b.kind == CCBlockKind.ToolUse &&
            b.toolName == "AskUserQuestion" &&
            (requestedId == null || b.toolUseId == requestedId)
    }
    // Without a requested id, the tool call must come after the last user block. This also covers
    // both indexes being -1.
    if (tuiAskIndex <= currentTurn && requestedId == null) return notReady
    // With a requested id, the call may sit in any turn but must exist.
    if (tuiAskIndex < 0) return notReady

    val tuiBlock = blocks[tuiAskIndex]
    // A missing key, malformed JSON or an empty options list all fall back to notReady.
    val structured = runCatching {
        // inputJson is preferred; the block text is parsed only when it is null.
        val input = JSONObject(tuiBlock.inputJson ?: tuiBlock.text)
        val array = input.getJSONArray("questions")
        buildList {
            for (i in 0 until array.length()) {
                val q = array.getJSONObject(i)
                val optionsJson = q.getJSONArray("options")
                require(optionsJson.length() > 0)
                add(
                    CCQuestion(
                        question = q.getString("question"),
                        header = q.optString("header").takeIf { it.isNotEmpty() },
                        multiSelect = q.optBoolean("multiSelect"),
                        options = buildList {
                            for (j in 0 until optionsJson.length()) {
                                val opt = optionsJson.getJSONObject(j)
                                add(
                                    CCOption(
                                        label = opt.getString("label"),
                                        description = opt.optString("description").takeIf { it.isNotEmpty() },
                                        preview = null,
                                    )
                                )
                            }
                        },
                        allowsOther = true,
                    )
                )
            }
        }
    }.getOrNull() ?: return notReady

    // Every expected question must map to exactly one parsed question, and no parsed question may be
    // reused. Ambiguous parses are refused.
    val matches = ArrayList<CCQuestion>()
    for (expected in ask.questions) {
        val candidates = structured.filter { candidate ->
            val sameShape = candidate.multiSelect == expected.multiSelect &&
                candidate.options.map { compactQuestion(it.label) } == expected.options.map { compactQuestion(it.label) }
            val expectedPrompt = compactQuestion(expected.question)
            val candidatePrompt = compactQuestion(candidate.question)
            // Without a requested id the prompt must match exactly; for terminal asks the parsed prompt
            // may also end with a long enough expected prompt.
            sameShape && (
                requestedId != null ||
                    expectedPrompt == candidatePrompt ||
                    (ask.termId != null && expectedPrompt.length >= 12 && candidatePrompt.endsWith(expectedPrompt))
                )
        }
        // If several candidates match, prefer those with the exact prompt.
        val sameQuestion = candidates.filter { compactQuestion(it.question) == compactQuestion(expected.question) }
        // Zero candidates or more than one both give null and refuse the whole match.
        val matchedQuestion = sameQuestion.ifEmpty { candidates }.singleOrNull()
        // The same parsed question cannot satisfy two expected questions.
        if (matchedQuestion == null || matchedQuestion in matches) return notReady
        matches += matchedQuestion
    }
    val toolUseId = tuiBlock.toolUseId
    // Only results after the matched tool call count.
    val resultBranchStarted = toolUseId != null &&
        blocks.drop(tuiAskIndex + 1).any { it.kind == CCBlockKind.ToolResult && it.toolUseId == toolUseId }
    // Before a result arrives, the record is hidden and the ask is open. After it arrives,
    // nothing is hidden and the ask is resolved.
    return CCAskPresentation(
        hiddenBlockId = tuiBlock.id.takeUnless { resultBranchStarted },
        questions = matches,
        resolved = resultBranchStarted,
    )
}

/** Hide the block that produced the current question card. */
fun hidePendingAskRecord(blocks: List<CCBlock>, ask: CCAskRequest?): List<CCBlock> {
    // When nothing is matched, hiddenId is null, so only blocks whose id equals null are dropped.
    val hiddenId = reconcileAskPresentation(blocks, ask).hiddenBlockId
    return blocks.filterNot { it.id == hiddenId }
}
