/*
 * Holds an integer index alongside a list of question replies; no behaviour.
 */
package com.belmevo.app.data.model

data class CodexQuestionReplyPatch(val index: Int, val questionReplies: List<CodexQuestionReply>)
