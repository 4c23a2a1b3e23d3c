package com.belmevo.app.ui.nextingtasks

import org.json.JSONObject
import java.time.Instant

/** Tool-result → card rendering and the row toggle-action policy. */
object QuanemexTaskCardPolicy {
    /** Exactly the card tools: create/update. */
    val cardTools: Set<String> = setOf("quanemex_task_create", "quanemex_task_update")

    /** Fallback id extraction for a truncated envelope: only the `task`
     *  object's leading `id` is matched. */
    private val TRUNCATED_ID = Regex(
        """"task"\s*:\s*\{\s*"id"\s*:\s*"([^"]+)"""",
    )

    /** Parse one finished tool event into card data. Card rendering is gated
     *  on completion + a tool in [cardTools]; an envelope with `ok == false`
     *  renders nothing. A complete envelope yields a decoded [QuanemexTask] (or
     *  id-only when its `task` is not a valid row) and the normalized
     *  `task.id`; an unparseable envelope that contains `"ok":true` falls back
     *  to a scoped, normalized `task.id`. */
    fun parse(tool: String, status: String, result: String?): ParsedResult? {
        if (tool !in cardTools || status != "completed") return null
        val body = result?.takeIf { it.isNotEmpty() } ?: return null
        val envelope = runCatching { JSONObject(body) }.getOrNull()
        if (envelope != null) {
            // Only a boolean false rejects; a missing `ok` or the string "false" still renders.
            if (envelope.opt("ok") == false) return null
            val rawTask = envelope.opt("task") as? JSONObject ?: return null
            val task = QuanemexTask.fromJson(rawTask)
            // A row that fails to decode still yields an id from its raw `id` string, with task
            // left null.
            val id = task?.canonicalId
                ?: (rawTask.opt("id") as? String)?.let(QuanemexTaskIdentity::canonical)
            // An id that canonicalizes to empty, such as "Task-", yields no result.
            return if (id.isNullOrEmpty()) null else ParsedResult(task, id)
        }
        // Exact substring test, so "ok": true written with a space is not recognized.
        if (!body.contains("\"ok\":true")) return null
        // Matches only when `id` is the first key inside `task`.
        val id = TRUNCATED_ID.find(body)?.groupValues?.get(1)
            ?.let(QuanemexTaskIdentity::canonical)
            ?: return null
        return if (id.isEmpty()) null else ParsedResult(null, id)
    }

    /** Outcome of [parse]: the decoded row when the envelope carried one,
     *  plus the normalized id. */
    data class ParsedResult(val task: QuanemexTask?, val taskId: String?)

    /** Build a render card for one finished tool, or null.
     *  - the card renders from [listed] when given, otherwise from the
     *    envelope `task`; with neither, nothing renders.
     *  - without [listed], a [confirmedMissing] task renders as cancelled. */
    fun card(
        tool: String,
        status: String,
        result: String?,
        listed: QuanemexTask?,
        confirmedMissing: Boolean,
        zh: Boolean,
        now: Instant = Instant.now(),
    ): QuanemexTaskCard? {
        val parsed = parse(tool, status, result) ?: return null
        /**
         * parse never returns a null or empty id; this only unwraps the nullable type.
         */
        val taskId = parsed.taskId ?: return null
        /**
         * A listed task wins over the envelope copy.
         */
        val task = listed
            ?: parsed.task
            ?: return null
        /**
         * The parsed id replaces the task's own canonicalId on the card.
         */
        return card(task, if (listed == null && confirmedMissing) "cancelled" else task.resolvedState,
            zh, now).copy(taskId = taskId)
    }

    /** Build a render card from a decoded [QuanemexTask]; [state] overrides
     *  the task's resolved state. */
    fun card(
        task: QuanemexTask,
        state: String? = null,
        zh: Boolean,
        now: Instant = Instant.now(),
    ): QuanemexTaskCard {
        val resolved = state ?: task.resolvedState
        return QuanemexTaskCard(
            taskId = task.canonicalId,
            name = task.name,
            state = resolved,
            stateWord = QuanemexTaskPresentation.stateWord(resolved, task.schedule.kind, zh),
            timeText = QuanemexTaskPresentation.timeText(task),
            scheduleLabel = QuanemexTaskPresentation.scheduleLabel(task, zh, now),
            instructions = task.instructions,
            task = task,
        )
    }

    /** The row toggle policy.
     *  - enabled → pause; otherwise resume;
     *  - hidden (null): an `at` task that already ran
     *    (`lastRunAt != null || state == "done"`), or a past-due `at` with no
     *    `nextRunAt`. A future `at` stays resumable. */
    fun toggleAction(task: QuanemexTask, now: Instant = Instant.now()): String? {
        // Enabled tasks always offer pause, even a one-shot `at` that already ran.
        if (task.enabled) return "pause"
        if (task.schedule.kind == "at" &&
            (task.lastRunAt != null || task.resolvedState == "done")) return null
        if (task.schedule.kind == "at" && task.nextRunAt == null) {
            // An unparseable schedule value leaves the task resumable.
            val at = QuanemexTaskPresentation.date(task.schedule.value)
            if (at != null && at.isBefore(now)) return null
        }
        return "resume"
    }
}
