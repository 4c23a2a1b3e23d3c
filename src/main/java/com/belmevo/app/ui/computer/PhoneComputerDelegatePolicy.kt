/*
 * Turns a LinkTaskView, a task sent from the phone to a computer, into display text. That text
 * covers a status capsule with a tone, header timers, body lines, a handled-by line, a pending
 * approval, the allowed actions and tool step titles. Every function reads only its arguments: zh
 * picks Chinese over English wording, and nowMs feeds the time-based text. bodyLines asks
 * engineBodyLines first and falls back to its own status-based wording. isStopping, ticks and
 * canReveal are shared predicates, so changing one shifts capsule, bodyLines, actions and
 * lastStepAge together.
 */
package com.belmevo.app.ui.computer

import com.belmevo.app.ui.activity.AgentActivityPresentation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.floor

object PhoneComputerDelegatePolicy {
    /**
     * The tone values produced in this object are "neutral", "working", "failure" and "attention".
     */
    data class Capsule(val text: String, val tone: String)

    /**
     * Names are matched after stepTitle lowercases them and turns hyphens into underscores, and
     * only when a step's count is above one.
     */
    private val readTools = setOf(
        "read", "read_file", "file_read", "glob", "list_dir", "list_files", "list_directory",
        "grep", "search_files", "web_search", "web_fetch", "read_image",
    )
    /**
     * Matched the same way as readTools, giving a command count instead of a file count.
     */
    private val commandTools = setOf("bash", "pwsh", "shell", "exec", "exec_command", "run_code", "code")

    /**
     * A stop counts as still in progress until the target confirms it, so capsule and bodyLines
     * show waiting wording and actions offers no stop or cancel.
     */
    fun isStopping(v: LinkTaskView): Boolean = v.status == "stopped" && !v.stopConfirmed

    /**
     * Any unrecognised status gets the same label as queued_until_online. A needs_human task with
     * a null card or a non-question kind is labelled as needing approval.
     */
    fun capsule(v: LinkTaskView, zh: Boolean): Capsule {
        val target = v.targetName
        return when (v.status) {
            "queued_until_online" -> Capsule(if (zh) "上线后执行" else "Runs when online", "neutral")
            "sending" -> Capsule(if (zh) "发出中" else "Sending", "neutral")
            "delivered", "working" -> Capsule(if (zh) "执行中" else "Working", "working")
            "completed" -> Capsule(if (zh) "已完成" else "Done", "working")
            "failed" -> Capsule(if (v.reason == "delivery_refused") {
                if (zh) "未发出" else "Not sent"
            } else {
                if (zh) "失败" else "Failed"
            }, "failure")
            "unreachable" -> Capsule(if (zh) "失去联系" else "Lost contact", "attention")
            "needs_human" -> if (v.card?.needsHuman?.kind == "question") {
                Capsule(if (zh) "等待回答" else "Needs an answer", "attention")
            } else {
                Capsule(if (zh) "等待批准" else "Needs approval", "attention")
            }
            "offline_rejected" -> Capsule(if (zh) "$target 离线" else "$target offline", "neutral")
            "stopped" -> when {
                // This check comes before the reason checks, so an unconfirmed stop shows
                // "Stopping…" even when its reason is cancelled_before_send.
                isStopping(v) -> Capsule(if (zh) "正在停止…" else "Stopping…", "neutral")
                v.reason == "cancelled_before_send" -> Capsule(if (zh) "已取消" else "Cancelled", "neutral")
                else -> Capsule(if (zh) "已停止" else "Stopped", "neutral")
            }
            else -> Capsule(if (zh) "上线后执行" else "Runs when online", "neutral")
        }
    }

    /**
     * Floors the value and clamps negatives to zero, and shows hours only when there are any. For
     * example 3725.9 becomes 3725, which is "1:02:05", 59.9 is "0:59" and -5 is "0:00".
     */
    fun clock(seconds: Double): String {
        val total = maxOf(0, floor(seconds).toInt())
        val hours = total / 3600
        val minutes = total % 3600 / 60
        val secs = total % 60
        return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs)
        else String.format(Locale.ROOT, "%d:%02d", minutes, secs)
    }

    /**
     * Formats epoch milliseconds as hours and minutes in the JVM default time zone; toLong drops
     * any fraction of a millisecond.
     */
    fun clockTime(ms: Double): String =
        SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(ms.toLong()))

    /**
     * Elapsed time counts from delivery when that is known, otherwise from creation.
     */
    private fun started(v: LinkTaskView): Double = v.deliveredAt ?: v.createdAt

    /**
     * Running statuses count from the start up to nowMs, so a gap of 95000 ms becomes 95.0 s and
     * reads "Running 1:35". Completed tasks without endedAt, and every other status, give null.
     */
    fun headerDetail(v: LinkTaskView, nowMs: Double, zh: Boolean): String? = when (v.status) {
        "needs_human", "delivered", "working" -> (if (zh) "已运行 " else "Running ") +
            clock((nowMs - started(v)) / 1000.0)
        "completed" -> v.endedAt?.let { ended ->
            (if (zh) "用时 " else "Took ") + clock((ended - started(v)) / 1000.0)
        }
        "unreachable" -> (if (zh) "最后消息 " else "Last heard ") +
            clockTime(v.card?.observedAt ?: v.updatedAt)
        else -> null
    }

    /**
     * Only positive counts appear, always in the order commands, reads, edits. For example
     * commands=3 and edits=1 give "3 commands, edited 1 files", and all zeros give null.
     */
    fun doneSummary(card: LinkProgressCard, zh: Boolean): String? {
        val parts = mutableListOf<String>()
        if (card.commands > 0) parts += if (zh) "运行 ${card.commands} 次命令" else "${card.commands} commands"
        if (card.reads > 0) parts += if (zh) "读取 ${card.reads} 个文件" else "read ${card.reads} files"
        if (card.edits > 0) parts += if (zh) "修改 ${card.edits} 个文件" else "edited ${card.edits} files"
        return parts.takeIf { it.isNotEmpty() }?.joinToString(if (zh) "、" else ", ")
    }

    fun bodyLines(v: LinkTaskView, zh: Boolean): List<String> {
        // Engine-specific lines win whenever they are non-null. QUANEMEX tasks, and statuses
        // engineBodyLines does not match, fall through to the generic wording below.
        engineBodyLines(v, zh)?.let { return it }
        val target = v.targetName
        return when (v.status) {
            "queued_until_online" -> listOf(
                if (zh) "$target 上线后会执行这个任务，可以取消。" else "$target will run this when it comes online. You can cancel.",
            )
            "sending" -> listOf(
                if (zh) "正在确认是否已送达 $target。" else "Confirming whether $target received it.",
            )
            "needs_human" -> {
                // Only a question kind quotes the text; any other kind, or a missing card, gets
                // the approval wording.
                val question = v.card?.needsHuman?.takeIf { it.kind == "question" }
                if (question != null) {
                    listOf(
                        if (zh) "$target 在问：「${question.text.orEmpty()}」请在 $target 上回答。"
                        else "$target asks: “${question.text.orEmpty()}” Answer on $target.",
                    )
                } else {
                    listOf(
                        if (zh) "超出 $target 的权限，需要批准。在这里或 $target 上处理都可以。"
                        else "This goes beyond $target's permissions. Approve here or on $target.",
                    )
                }
            }
            "completed" -> listOfNotNull(v.card?.result)
            "failed" -> when (v.reason) {
                "session_deleted" -> listOf(
                    if (zh) "$target 上的会话已删除。" else "The session on $target was deleted.",
                ) + listOfNotNull(v.card?.result)
                "target_forgot" -> listOf(
                    if (zh) "$target 上找不到这个任务了，结果未确认。" else
                        "$target no longer has this task; the result is unconfirmed.",
                )
                "delivery_refused" -> listOf(
                    if (zh) "$target 没有接受这个任务。" else "$target did not accept this task.",
                )
                else -> listOfNotNull(v.card?.lastError)
            }
            "unreachable" -> listOf(
                if (zh) "和 $target 断开了联系（它可能睡眠或断网）。任务没有被取消，状态暂时未知；$target " +
                    "重新上线后会自动核对结果。" else
                    "Lost contact with $target (it may be asleep or offline). The task was not cancelled; " +
                    "its state is unknown until $target is back.",
            )
            "stopped" -> when {
                isStopping(v) -> listOf(
                    if (zh) "已请求停止，等 $target 确认。" else "Stop requested; waiting for $target to confirm.",
                )
                else -> when (v.reason) {
                    "cancelled_before_send" -> listOf(
                        if (zh) "任务已取消，没有发出。" else "Cancelled before it was sent.",
                    )
                    "stopped_by_phone" -> listOf(
                        if (zh) "在手机上停止了这个任务。" else "Stopped from the phone.",
                    )
                    "stopped_by_target" -> {
                        // The "done before stopping" clause is added only when doneSummary finds
                        // at least one positive count.
                        val summary = v.card?.let { doneSummary(it, zh) }
                        val base = if (zh) "$target 上的人停止了这个任务。" else
                            "Someone on $target stopped this task."
                        listOf(
                            if (summary != null) {
                                base + if (zh) "停止前已完成：$summary。" else " Done before stopping: $summary."
                            } else {
                                base
                            },
                        )
                    }
                    "link_disabled" -> listOf(
                        if (zh) "$target 关闭了电脑互通，任务已停止。" else
                            "$target turned off Computer Link; the task stopped.",
                    )
                    "target_signed_out" -> listOf(
                        if (zh) "$target 已退出账号，任务已终止。" else
                            "$target signed out; the task ended.",
                    )
                    else -> listOf(
                        if (zh) "${v.sourceName} 停止了这个任务。" else "${v.sourceName} stopped this task.",
                    )
                }
            }
            "offline_rejected" -> listOf(
                if (zh) "$target 现在不在线，任务还没有发出。" else "$target is offline; the task has not been sent.",
            )
            else -> emptyList()
        }
    }

    /**
     * Gives null while there is no interaction or it is still pending. A handledBy of "source"
     * names the source, "phone" names the platform, and anything else, including null, names the
     * target.
     */
    fun handledLine(v: LinkTaskView, zh: Boolean): String? {
        val interaction = v.interaction ?: return null
        if (interaction.state == "pending") return null
        val on = interaction.handledBy.let { handledBy ->
            when (handledBy) {
                "source" -> v.sourceName
                "phone" -> when (interaction.handledByPlatform) {
                    "ios" -> "iPhone"
                    "android" -> if (zh) "Android 手机" else "Android phone"
                    else -> if (zh) "手机" else "phone"
                }
                else -> v.targetName
            }
        }
        // Any finished state other than allowed or rejected is shown as plainly handled.
        val verb = when (interaction.state) {
            "allowed" -> if (zh) "已允许一次" else "Allowed once"
            "rejected" -> if (zh) "已拒绝" else "Denied"
            else -> if (zh) "已处理" else "Handled"
        }
        return if (zh) "$verb · 在 $on 上" else "$verb · on $on"
    }

    /**
     * Returns an approval only when the status is needs_human and the needsHuman kind is approval.
     * The interaction must also be pending with the same interactionId; an interaction with a
     * different id yields null. A missing toolName or reason becomes an empty string.
     */
    fun approval(v: LinkTaskView): ComputerPendingApproval? {
        val human = v.card?.needsHuman ?: return null
        if (v.status != "needs_human" || human.kind != "approval") return null
        val interaction = v.interaction
        if (interaction?.state != "pending" || interaction.interactionId != human.interactionId) return null
        return ComputerPendingApproval(
            human.interactionId,
            human.kernelEpoch,
            human.toolName ?: "",
            human.reason ?: "",
        )
    }

    fun actions(v: LinkTaskView): List<String> {
        // openSession is offered only when a target session id exists and the engine is QUANEMEX.
        val open = if (v.targetSessionId != null && canReveal(v)) listOf("openSession") else emptyList()
        // While a stop awaits confirmation, only the optional open action remains.
        if (isStopping(v)) return open
        // sending gets stop but never openSession. Queued, offline_rejected and unknown statuses
        // get only cancel.
        return when (v.status) {
            "delivered", "working", "needs_human", "unreachable" -> open + "stop"
            "sending" -> listOf("stop")
            "stopped", "completed", "failed" -> open
            else -> listOf("cancel")
        }
    }

    fun stepTitle(step: LinkProgressStep, zh: Boolean): String {
        // For example "Read-File" becomes "read_file". With a count of 2 that reads "Read 2
        // files"; single steps and other tools go to AgentActivityPresentation.toolTitle under the
        // normalised name.
        val name = step.tool.lowercase(Locale.ROOT).replace("-", "_")
        if (step.count > 1 && name in readTools) {
            return if (zh) "读取了 ${step.count} 个文件" else "Read ${step.count} files"
        }
        if (step.count > 1 && name in commandTools) {
            return if (zh) "运行了 ${step.count} 次命令" else "Ran ${step.count} commands"
        }
        return AgentActivityPresentation.toolTitle(name, zh)
    }

    /**
     * These are the statuses whose timers keep advancing with nowMs; lastStepAge shows nothing
     * outside them.
     */
    fun ticks(v: LinkTaskView): Boolean =
        v.status in listOf("delivered", "working", "needs_human", "unreachable")

    fun lastStepAge(v: LinkTaskView, nowMs: Double, zh: Boolean): String? {
        if (!ticks(v)) return null
        val last = v.card?.recentSteps?.lastOrNull() ?: return null
        // Minutes are truncated, so a gap of 150000 ms is 2.5, shown as "Last step 2 min ago".
        // Anything under one minute returns null.
        val minutes = ((nowMs - last.at) / 60000.0).toInt()
        if (minutes < 1) return null
        return if (zh) "最近一步 $minutes 分钟前" else "Last step $minutes min ago"
    }

    fun title(v: LinkTaskView, zh: Boolean): String {
        val base = (if (zh) "委派给 " else "Delegated to ") + v.targetName
        // QUANEMEX gets the bare title. Other engines have their display name appended.
        return if (v.engine == LinkReceiver.QUANEMEX) base else base + " · " + v.engine.displayName
    }

    fun openLabel(v: LinkTaskView, zh: Boolean): String =
        if (zh) "打开 ${v.targetName} 上的会话" else "Open the session on ${v.targetName}"

    /**
     * Also gates openSession in actions, so only QUANEMEX tasks ever get that action.
     */
    fun canReveal(v: LinkTaskView): Boolean = v.engine == LinkReceiver.QUANEMEX

    // Engine-specific wording for tasks not run by QUANEMEX; null falls back to the generic lines.
    private fun engineBodyLines(v: LinkTaskView, zh: Boolean): List<String>? {
        // Returning null for QUANEMEX sends it to the generic lines in bodyLines.
        if (v.engine == LinkReceiver.QUANEMEX) return null
        val target = v.targetName
        val engine = v.engine.displayName
        // Conditions are checked in order, and any status not listed returns null so bodyLines
        // uses its generic lines.
        return when {
            v.status == "sending" -> listOf(
                if (zh) "正在确认是否已送达 $target 的 $engine。" else "Confirming whether $target's $engine received it.",
            )
            v.status == "unreachable" -> listOf(
                if (zh) {
                    "和 $target 的 $engine 断开了联系（桥可能重启或电脑睡眠）。任务没有被取消，状态暂时未知；" +
                        "它重新连上后会自动核对结果。"
                } else {
                    "Lost contact with $target's $engine (the bridge may have restarted or the computer may be " +
                        "asleep). The task was not cancelled; its state is unknown until it reconnects and checks " +
                        "the result."
                },
            )
            v.status == "failed" && v.reason == "delivery_refused" -> listOf(
                if (zh) "$target 的 $engine 没有接受这个任务。" else "$target's $engine did not accept this task.",
            )
            v.status == "failed" && v.reason == "session_deleted" -> listOf(
                if (zh) "$target 上的这场 $engine 会话不见了，结果未确认。" else
                    "This $engine session on $target is gone; the result is unconfirmed.",
            )
            // A completed task gets this line only when endEvidence is "status"; otherwise the
            // generic completed branch shows the card result.
            v.status == "completed" && v.card?.endEvidence == "status" -> listOf(
                if (zh) "已结束，结果没有传回" else "Finished; the result didn't come back",
            )
            else -> null
        }
    }

}
