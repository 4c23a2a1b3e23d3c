package com.belmevo.app.ui.nextingtasks

import com.belmevo.app.util.L10n

/**
 * Chinese only when L10n.isZh() is true; every other locale gets English.
 */
fun consoleText(zh: String, en: String) = if (L10n.isZh()) zh else en

/**
 * Any kind not listed, including an empty one, falls back to awaiting receipt.
 */
fun consoleKind(kind: String) = when (kind) {
    "result", "completed" -> consoleText("已完成", "Completed")
    "failure", "failed" -> consoleText("执行失败", "Failed")
    "cancelled" -> consoleText("已停止", "Stopped")
    "attention" -> consoleText("需要你处理", "Needs attention")
    "question" -> consoleText("等你回答", "Answer needed")
    "approval" -> consoleText("等你批准", "Approval needed")
    "waiting" -> consoleText("等待处理", "Waiting")
    "running" -> consoleText("进行中", "Running")
    "unknown" -> consoleText("等待执行更新", "Awaiting execution update")
    else -> consoleText("等待执行回执", "Awaiting execution receipt")
}

/**
 * Unlisted tabs, including all, read All.
 */
fun consoleTab(kind: String) = when (kind) {
    "working" -> consoleText("进行中", "Working")
    "requests" -> consoleText("待处理", "Requests")
    "results" -> consoleText("结果", "Results")
    "history" -> consoleText("记录", "History")
    "discover" -> consoleText("关注任务", "Follow tasks")
    else -> consoleText("全部", "All")
}
