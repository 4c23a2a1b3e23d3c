/*
 * Turns a computer paper row, a link-block context, the current time and a Chinese-or-English flag
 * into the styled lines and buttons of a link block. content picks a builder by row kind: message
 * rows return null, and observation, delegation and approval rows go to observe, delegate and
 * ordinaryApproval. Each builder appends lines in display order, then adds buttons whose enabled
 * and busy flags come from the context's networkOnline and busy fields. observe and delegate end
 * with the context notice, and ordinaryApproval does not read it. Each line's text comes from the
 * observe, delegate and activity presentation helpers.
 */
package com.belmevo.app.ui.computer

import com.belmevo.app.ui.activity.AgentActivityPresentation

object ComputerLinkBlockContentPolicy {
    fun content(
        row: ComputerPaperRow,
        context: ComputerLinkBlockContext,
        nowMs: Double,
        zh: Boolean,
    ): ComputerLinkBlockContent? = when (val kind = row.kind) {
        // Plain message rows return null, so only observation, delegation and approval rows
        // produce a block.
        ComputerPaperRow.Kind.Message -> null
        is ComputerPaperRow.Kind.Observe -> observe(kind.observation, context, nowMs, zh)
        is ComputerPaperRow.Kind.Delegate -> delegate(kind.view, kind.targetName, context, nowMs, zh)
        is ComputerPaperRow.Kind.Approval -> ordinaryApproval(kind.approval, kind.state, context, zh)
    }

    /**
     * Used by delegate and ordinaryApproval as a warning-styled line whenever networkOnline is
     * false.
     */
    fun offlineLine(zh: Boolean): String =
        if (zh) "网络恢复后再处理" else "Handle it when the network is back"

    /**
     * Both buttons are enabled only when enabled is true and busy is null. Each button shows busy
     * only when busy equals its own key, so a value such as "approve-sent" disables both buttons
     * without marking either one busy.
     */
    private fun approvalButtons(
        busy: String?,
        enabled: Boolean,
        zh: Boolean,
    ): List<ComputerLinkBlockContent.Button> = listOf(
        ComputerLinkBlockContent.Button(
            key = "approve",
            title = if (zh) "允许一次" else "Allow once",
            enabled = enabled && busy == null,
            destructive = false,
            busy = busy == "approve",
        ),
        ComputerLinkBlockContent.Button(
            key = "reject",
            title = if (zh) "拒绝" else "Deny",
            enabled = enabled && busy == null,
            destructive = true,
            busy = busy == "reject",
        ),
    )

    /**
     * Lines come in this order: title and status, then the optional detail, note and body, then
     * one card per agent, then machine details while expanded, and the notice last.
     */
    private fun observe(
        observation: ComputerObservation,
        context: ComputerLinkBlockContext,
        nowMs: Double,
        zh: Boolean,
    ): ComputerLinkBlockContent {
        val header = ComputerObservePolicy.header(observation, nowMs, zh)
        val lines = mutableListOf<ComputerLinkBlockContent.Line>().apply {
            add(ComputerLinkBlockContent.Line("title", header.title, "title"))
            add(ComputerLinkBlockContent.Line("status", header.status, "status"))
            header.detail?.let {
                add(ComputerLinkBlockContent.Line("detail", it, "meta"))
            }
            header.note?.let {
                add(ComputerLinkBlockContent.Line("note", it, "warning"))
            }
            header.body?.let {
                add(ComputerLinkBlockContent.Line("body", it, "body"))
            }
            // Each agent card joins the non-null name and pill with " · " and puts the row line on
            // a second line. For example, name "A", a null pill and the line "idle" give
            // "A\nidle".
            observation.agents.forEach { agent ->
                val row = ComputerObservePolicy.row(agent, nowMs, zh)
                add(
                    ComputerLinkBlockContent.Line(
                        key = "agent-${agent.id}",
                        text = listOfNotNull(row.name, row.pill).joinToString(" · ") + "\n" + row.line,
                        style = "card",
                    )
                )
            }
        }
        val buttons = mutableListOf<ComputerLinkBlockContent.Button>()
        // The machine button is added only when the observation has a machine. Its arrow flips
        // between ⌄ and › with context.expanded, its title ends with the verdict text, and it
        // stays enabled whatever the network or busy state.
        observation.machine?.let { machine ->
            buttons += ComputerLinkBlockContent.Button(
                key = "machine",
                title = (if (context.expanded) "⌄ " else "› ") +
                    (if (zh) "电脑状况" else "Computer status") +
                    " · " + ComputerObservePolicy.verdictText(machine, zh),
                enabled = true,
                destructive = false,
                busy = false,
            )
            // Bars, the presence line and the processes are appended only while expanded, after
            // the agent cards. Bars marked hot use the warning style and the rest use meta.
            if (context.expanded) {
                ComputerObservePolicy.bars(machine, zh).forEach { bar ->
                    lines += ComputerLinkBlockContent.Line(
                        "bar-${bar.label}",
                        "${bar.label}  ${bar.value}",
                        if (bar.hot) "warning" else "meta",
                    )
                }
                ComputerObservePolicy.presenceLine(machine, zh)?.let {
                    lines += ComputerLinkBlockContent.Line("presence", it, "meta")
                }
                // CPU percent is rounded to a whole number, so 12.6 shows as 13. Memory text comes
                // from memoryText.
                machine.processes.forEach { process ->
                    lines += ComputerLinkBlockContent.Line(
                        "proc-${process.name}",
                        "${process.name}  CPU ${Math.round(process.cpuPercent)}% · ${ComputerObservePolicy.memoryText(process.memoryBytes)}",
                        "meta",
                    )
                }
            }
        }
        // One button with the key "refresh" covers both flags, and when both are set the title is
        // Retry. It is disabled while offline or while any action is busy, and it shows busy only
        // while busy is "refresh".
        if (header.offersRefresh || header.offersRetry) {
            buttons += ComputerLinkBlockContent.Button(
                key = "refresh",
                title = if (header.offersRetry) {
                    if (zh) "重试" else "Retry"
                } else {
                    if (zh) "刷新" else "Refresh"
                },
                enabled = context.networkOnline && context.busy == null,
                destructive = false,
                busy = context.busy == "refresh",
            )
        }
        // The notice is appended after every other line, including the expanded machine lines.
        context.notice?.let {
            lines += ComputerLinkBlockContent.Line("notice", it, "warning")
        }
        return ComputerLinkBlockContent(lines, buttons)
    }

    private fun delegate(
        view: LinkTaskView?,
        targetName: String?,
        context: ComputerLinkBlockContext,
        nowMs: Double,
        zh: Boolean,
    ): ComputerLinkBlockContent {
        // With no view, the block has only a title and a message and no buttons. The message says
        // the state is being read while connection is "live", and that it can't be read for any
        // other connection value. A null targetName leaves only the title prefix.
        if (view == null) {
            val message = when {
                context.connection == "live" ->
                    if (zh) "正在读取这个任务的最新状态…" else "Reading this task's latest state…"
                zh -> "暂时读不到这个任务的最新状态。"
                else -> "Can't read this task's latest state right now."
            }
            return ComputerLinkBlockContent(
                lines = listOf(
                    ComputerLinkBlockContent.Line(
                        "title",
                        (if (zh) "委派给 " else "Delegated to ") + targetName.orEmpty(),
                        "title",
                    ),
                    ComputerLinkBlockContent.Line("body", message, "body"),
                ),
                buttons = emptyList(),
            )
        }

        // Line order: title, status capsule, clock, numbered body lines, plan, recent steps,
        // last-step age and the handled line. The approval card, connection warning and notice
        // come after these.
        val lines = mutableListOf<ComputerLinkBlockContent.Line>().apply {
            add(ComputerLinkBlockContent.Line("title", PhoneComputerDelegatePolicy.title(view, zh), "title"))
            add(ComputerLinkBlockContent.Line("status", PhoneComputerDelegatePolicy.capsule(view, zh).text, "status"))
            PhoneComputerDelegatePolicy.headerDetail(view, nowMs, zh)?.let {
                add(ComputerLinkBlockContent.Line("clock", it, "meta"))
            }
            PhoneComputerDelegatePolicy.bodyLines(view, zh).forEachIndexed { index, line ->
                add(ComputerLinkBlockContent.Line("body-$index", line, "body"))
            }
            val card = view.card
            // The plan line needs both planDone and planTotal, and appends planCurrent after " · "
            // when it is present. For example, 2, 5 and "Build" give "Plan 2/5 · Build".
            if (card?.planDone != null && card.planTotal != null) {
                add(
                    ComputerLinkBlockContent.Line(
                        key = "plan",
                        text = "${if (zh) "计划 " else "Plan "}${card.planDone}/${card.planTotal}" +
                            (card.planCurrent?.let { " · $it" } ?: ""),
                        style = "meta",
                    )
                )
            }
            // Recent steps are listed only while the task is not terminal. An empty summary adds
            // nothing; otherwise the summary follows the step title after two spaces.
            if (!view.isTerminal) {
                (card?.recentSteps ?: emptyList()).forEach { step ->
                    val summary = if (step.summary.isEmpty()) "" else "  ${step.summary}"
                    add(
                        ComputerLinkBlockContent.Line(
                            key = "step-${ComputerPaperComposePolicy.stepKey(step)}",
                            text = PhoneComputerDelegatePolicy.stepTitle(step, zh) + summary,
                            style = "step",
                        )
                    )
                }
            }
            PhoneComputerDelegatePolicy.lastStepAge(view, nowMs, zh)?.let {
                add(ComputerLinkBlockContent.Line("age", it, "meta"))
            }
            PhoneComputerDelegatePolicy.handledLine(view, zh)?.let {
                add(ComputerLinkBlockContent.Line("handled", it, "meta"))
            }
        }

        val buttons = mutableListOf<ComputerLinkBlockContent.Button>()
        // The approval card and its two buttons appear only when approval(view) returns one. The
        // card names the tool and view.targetName, and adds the reason on a second line only when
        // the reason is non-empty.
        PhoneComputerDelegatePolicy.approval(view)?.let { approval ->
            val tool = AgentActivityPresentation.toolTitle(approval.toolName, zh)
            val scope = view.targetName.let {
                if (zh) "$tool · 在 $it 上" else "$tool · on $it"
            }
            val reason = if (approval.reason.isEmpty()) "" else "\n${approval.reason}"
            lines += ComputerLinkBlockContent.Line(
                key = "approval",
                text = scope + reason,
                style = "card",
            )
            // Once this interaction was submitted, both buttons stay disabled until the target confirms.
            val sent = context.submittedInteractionId == approval.interactionId
            // Because of this, after submission both buttons are disabled and neither is marked
            // busy. Before submission, the context's busy value decides which button is busy.
            buttons += approvalButtons(
                busy = if (sent) "approve-sent" else context.busy,
                enabled = context.networkOnline && !sent,
                zh = zh,
            )
            // A sent interaction shows the waiting line even while offline. The offline warning
            // appears only when nothing has been sent.
            when {
                sent -> lines += ComputerLinkBlockContent.Line(
                    "sent",
                    if (zh) "已发送，等 ${view.targetName} 确认。" else "Sent. Waiting for ${view.targetName} to confirm.",
                    "meta",
                )
                !context.networkOnline -> lines += ComputerLinkBlockContent.Line(
                    "offline",
                    offlineLine(zh),
                    "warning",
                )
            }
        }
        // Each action adds one button. "openSession" adds an always-enabled open button. "stop"
        // and any other action share the "stop" key and its busy rule, and the other actions use
        // the title Cancel.
        PhoneComputerDelegatePolicy.actions(view).forEach { action ->
            buttons += when (action) {
                "openSession" -> ComputerLinkBlockContent.Button(
                    key = "open",
                    title = PhoneComputerDelegatePolicy.openLabel(view, zh),
                    enabled = true,
                    destructive = false,
                    busy = false,
                )
                "stop" -> ComputerLinkBlockContent.Button(
                    key = "stop",
                    title = if (zh) "停止任务" else "Stop task",
                    enabled = context.networkOnline && context.busy == null,
                    destructive = true,
                    busy = context.busy == "stop",
                )
                else -> ComputerLinkBlockContent.Button(
                    key = "stop",
                    title = if (zh) "取消" else "Cancel",
                    enabled = context.networkOnline && context.busy == null,
                    destructive = true,
                    busy = context.busy == "stop",
                )
            }
        }
        // A connection warning is added only for "retrying", "signedOut" and "unavailable". "live"
        // and any other value add no line.
        when (context.connection) {
            "retrying" -> lines += ComputerLinkBlockContent.Line(
                "connection",
                if (zh) "无法连接 Quanemex 服务，正在重试。" else "Can't reach Quanemex; retrying.",
                "warning",
            )
            "signedOut" -> lines += ComputerLinkBlockContent.Line(
                "connection",
                if (zh) "登录后才能看到这个任务的最新状态。" else "Sign in to see this task's latest state.",
                "warning",
            )
            "unavailable" -> lines += ComputerLinkBlockContent.Line(
                "connection",
                if (zh) "暂时读不到这个任务的最新状态，下面是上次的结果。" else
                    "Can't read this task's latest state; showing the last one.",
                "warning",
            )
        }
        // The notice is the last line, after any connection warning.
        context.notice?.let {
            lines += ComputerLinkBlockContent.Line("notice", it, "warning")
        }
        return ComputerLinkBlockContent(lines, buttons)
    }

    /**
     * The approval block shows a title with the tool name and the reason as a card when the reason
     * is non-empty. What follows depends on state: a settled state shows its decision, and any
     * other state shows the decision buttons.
     */
    private fun ordinaryApproval(
        approval: ComputerPendingApproval,
        state: ComputerApprovalState,
        context: ComputerLinkBlockContext,
        zh: Boolean,
    ): ComputerLinkBlockContent {
        val lines = mutableListOf<ComputerLinkBlockContent.Line>().apply {
            add(
                ComputerLinkBlockContent.Line(
                    "title",
                    (if (zh) "需要批准 · " else "Approval needed · ") +
                        AgentActivityPresentation.toolTitle(approval.toolName, zh),
                    "title",
                )
            )
            if (approval.reason.isNotEmpty()) {
                add(ComputerLinkBlockContent.Line("reason", approval.reason, "card"))
            }
            // Settled shows "allowed once" only for the decision "allowed-once" and shows any
            // other decision as denied. Failed shows its notice as a warning line. Other states
            // add no line here.
            when (state) {
                is ComputerApprovalState.Settled -> add(
                    ComputerLinkBlockContent.Line(
                        "settled",
                        when {
                            state.decision == "allowed-once" ->
                                if (zh) "已允许一次" else "Allowed once"
                            zh -> "已拒绝"
                            else -> "Denied"
                        },
                        "meta",
                    )
                )
                is ComputerApprovalState.Failed -> add(
                    ComputerLinkBlockContent.Line("notice", state.notice, "warning")
                )
                else -> Unit
            }
        }
        // A settled approval returns with no buttons and no offline line.
        if (state is ComputerApprovalState.Settled) return ComputerLinkBlockContent(lines, emptyList())
        // Submitting maps the decision "allowed-once" to the busy key "approve" and any other
        // decision to "reject". That marks the matching button busy and disables both buttons.
        // Other states leave busy null.
        val busy = (state as? ComputerApprovalState.Submitting)?.let {
            if (it.decision == "allowed-once") "approve" else "reject"
        }
        // While offline, the warning line is added and networkOnline, passed as enabled, disables
        // both buttons. A Failed state still gets enabled buttons when online and not busy.
        if (!context.networkOnline) {
            lines += ComputerLinkBlockContent.Line(
                "offline",
                offlineLine(zh),
                "warning",
            )
        }
        return ComputerLinkBlockContent(lines, approvalButtons(busy, context.networkOnline, zh))
    }
}
