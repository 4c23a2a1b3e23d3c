/*
 * Converts lists of question/answer pairs to and from a JSONArray of objects keyed "question" and
 * "answer". Parsing is all-or-nothing: listFromJson returns either the full list or null.
 */
package com.belmevo.app.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * One reply to a Codex question.
 */
data class CodexQuestionReply(val question: String, val answer: String) {
    companion object {
        // Parse the compact local persistence shape. Returns null for absent
        // or malformed data.
        fun listFromJson(arr: JSONArray?): List<CodexQuestionReply>? {
            // An empty array also reads as null, so an empty list written by listToJson comes back
            // as null.
            if (arr == null || arr.length() == 0) return null
            val out = ArrayList<CodexQuestionReply>(arr.length())
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: return null
                // A JSON null or non-string value fails the cast and aborts the whole parse, e.g.
                // {"answer":1} yields null.
                val q = obj.opt("question") as? String ?: return null
                val a = obj.opt("answer") as? String ?: return null
                out.add(CodexQuestionReply(q, a))
            }
            return out
        }

        fun listToJson(replies: List<CodexQuestionReply>): JSONArray =
            JSONArray().also { arr ->
                replies.forEach { answer ->
                    arr.put(JSONObject().put("question", answer.question).put("answer", answer.answer))
                }
            }
    }
}
