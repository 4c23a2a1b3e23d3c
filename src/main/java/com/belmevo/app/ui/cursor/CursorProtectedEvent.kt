package com.belmevo.app.ui.cursor

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.ui.chat.outgoingMessageTime
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

private fun <T> List<T>.upsert(id: String, create: () -> T): List<T> {
    val next = create()
    val key = when (next) {
        is CursorTodo -> next.id
        is CursorTask -> next.id
        is CursorArtifact -> next.id
        is CursorControlRequest -> next.id
        else -> id
    }
    return filter { item ->
        when (item) {
            is CursorTodo -> item.id != key
            is CursorTask -> item.id != key
            is CursorArtifact -> item.id != key
            is CursorControlRequest -> item.id != key
            else -> true
        }
    } + next
}

/** Opens protected Cursor frames and reduces Cursor events into a [CursorSessionState]. */
object CursorProtectedEvent {
    fun open(frame: JSONObject, keyStore: E2EKeyStore, requireProtected: Boolean): JSONObject =
        E2EProtectedFrame.openInbound(frame, "cursor", keyStore, requireProtected)

    /**
     * Never mutates its input. An ignored frame returns the same state, and an applied frame
     * returns a copy.
     */
    fun reduce(state: CursorSessionState, frame: JSONObject): CursorSessionState {
        // A frame without any sessionId is accepted. A frame naming another session is dropped.
        val sessionId = frame.stringOrNull("sessionId") ?: frame.optJSONObject("payload")?.stringOrNull("sessionId")
        if (sessionId != null && sessionId != state.session.id) return state
        // The sequence comes from cursorStreamSequence, then _sequence, else 0. Example: with
        // lastSequence 10, frames 9 and 10 are dropped and 11 is applied. A frame with sequence 0
        // is never deduplicated.
        val sequence = frame.optLong("cursorStreamSequence", frame.optLong("_sequence", 0))
        if (sequence > 0 && state.lastSequence >= sequence) return state
        // Frames of type cursor_event carry their kind in a separate kind field. Other frames use
        // the type itself.
        val kind = if (frame.optString("type") == "cursor_event") frame.optString("kind") else frame.optString("type")
        // payload falls back to the frame itself, and nestedPayload falls back to payload, so flat
        // and doubly wrapped frames read the same fields.
        val payload = frame.optJSONObject("payload") ?: frame
        val nestedPayload = payload.optJSONObject("payload") ?: payload
        // The event id falls back to "cursor:" plus _sequence (that field only, not
        // cursorStreamSequence), then to the request id. It stays null if all of them are absent.
        val eventId = frame.optString("eventId").takeIf(String::isNotBlank)
            ?: frame.optLong("_sequence", 0).takeIf { it > 0 }?.let { "cursor:$it" }
            ?: frame.optString("requestId").ifBlank { payload.optString("requestId") }.takeIf(String::isNotBlank)
        var next = when (kind) {
            "delivery" -> {
                // Only a completed delivery changes state. Other delivery states return the state
                // untouched, without recording the event id.
                if (payload.optString("state") == "completed") {
                    val completedIntentId = frame.stringOrNull("intentId") ?: payload.stringOrNull("intentId")
                    // Without an intent id, completion covers every block from the latest user
                    // block on. coerceAtLeast(0) makes that the whole transcript when there is no
                    // user block. Example: [user, assistant, user, assistant] gives indices 2 and
                    // 3.
                    val latestUserIndex = state.transcript.indexOfLast { it.kind == "user" }.coerceAtLeast(0)
                    val completedIndices = state.transcript.indices.filter { index ->
                        if (completedIntentId != null) state.transcript[index].intentId == completedIntentId
                        else index >= latestUserIndex
                    }.toSet()
                    // The text of the last assistant block in the completed range decides whether
                    // the turn failed.
                    val completedAssistantText = completedIndices
                        .lastOrNull { state.transcript[it].kind == "assistant" }
                        ?.let { state.transcript[it].text.trim() }
                    val transcript = state.transcript.mapIndexed { index, block ->
                        if (index in completedIndices) block.copy(streaming = false) else block
                    }
                    val latestIntent = state.transcript.lastOrNull { it.intentId != null }?.intentId
                    // Completion maps to "failed" for that exact assistant text or for a CLI
                    // refusal code, to "idle" for a cancelled stop, and otherwise to "completed".
                    val completedPhase = if (completedAssistantText == "Error: RetriableError: [unavailable] PING timed out" ||
                        CursorSendDeliveryPolicy.isCliRefusal("completed", payload.stringOrNull("code") ?: payload.stringOrNull("deliveryCode"))
                    ) "failed" else if (payload.optString("stopReason") == "cancelled") "idle" else "completed"
                    // A completion for an older intent, while a newer intent is in the transcript,
                    // only stops streaming. Phase and activity stay as they were.
                    if (completedIntentId != null && latestIntent != null && latestIntent != completedIntentId) {
                        state.copy(transcript = transcript, lastEventId = eventId)
                    } else {
                        state.copy(transcript = transcript, lastEventId = eventId, phase = CursorSessionPhase.fromWire(completedPhase), activity = completedPhase)
                    }
                } else state
            }
            "history_reconcile" -> {
                // Reduce the fetched page, then merge it into the transcript by block id.
                var fetched = CursorSessionState(state.session)
                // Only content events are reduced, and they get no event id. Id-less blocks are
                // therefore named by kind and position within this page.
                val events = payload.optJSONArray("events") ?: JSONArray()
                for (index in 0 until events.length()) {
                    val event = events.optJSONObject(index)
                    if (event != null && event.optString("kind") == "content") {
                        fetched = reduceContent(fetched, event, null, null)
                    }
                }
                val merged = state.transcript.toMutableList()
                var anchorId: String? = null
                // Blocks are walked newest first, with the previously handled block as anchor, so
                // each unknown block is inserted just before its successor and page order is kept.
                // Example: fetched [A, B, C] with only C known: C is replaced, then B goes before
                // C and A before B.
                for (block in fetched.transcript.asReversed()) {
                    val incomingBlock = block.copy(streaming = false)
                    val existingIndex = merged.indexOfFirst { it.id == incomingBlock.id }
                    if (existingIndex < 0) {
                        val anchorIndex = merged.indexOfFirst { it.id == anchorId }
                        if (anchorIndex >= 0) merged.add(anchorIndex, incomingBlock) else merged += incomingBlock
                    } else {
                        var reconciledBlock = incomingBlock
                        val incomingHasMedia = incomingBlock.media?.any { it.url != null || it.thumbUrl != null } == true
                        val existingHasMedia = merged[existingIndex].media?.any { it.url != null || it.thumbUrl != null } == true
                        // An incoming block whose media has no URL yet keeps the existing block's
                        // resolved media, so a reconcile never blanks a loaded image.
                        if (incomingBlock.media != null && !incomingHasMedia && existingHasMedia) reconciledBlock = incomingBlock.copy(media = merged[existingIndex].media)
                        merged[existingIndex] = reconciledBlock
                    }
                    anchorId = incomingBlock.id
                }
                // The older-page cursor is taken from the payload only when the transcript was
                // empty. Otherwise the current cursor stays.
                val requestedCursor = if (state.transcript.isEmpty()) payload.optJSONObject("before")?.toString() else state.olderCursor
                state.copy(
                    transcript = merged,
                    olderCursor = requestedCursor,
                )
            }
            "history_window" -> state.copy(olderCursor = payload.optJSONObject("before")?.toString())
            "history_page" -> {
                // A page applies only if it answers the current olderCursor. A stale or unparsable
                // cursor leaves the state unchanged.
                if (!sameHistoryCursor(payload.optJSONObject("requestedBefore"), state.olderCursor)) state else {
                    var fetched = CursorSessionState(state.session)
                    val events = payload.optJSONArray("events") ?: JSONArray()
                    for (index in 0 until events.length()) {
                        val event = events.optJSONObject(index)
                        if (event != null && event.optString("kind") == "content") {
                            fetched = reduceContent(fetched, event, null, null)
                        }
                    }
                    // Blocks already shown are skipped. The rest stop streaming and go before the
                    // current transcript, and olderCursor advances to the page's before value.
                    val transcriptIds = state.transcript.map { it.id }.toSet()
                    state.copy(
                        olderCursor = payload.optJSONObject("before")?.toString(),
                        transcript = fetched.transcript.filterNot { transcriptIds.contains(it.id) }.map { it.copy(streaming = false) } + state.transcript,
                    )
                }
            }
            "content" -> reduceContent(state, payload, eventId, frame.stringOrNull("intentId") ?: payload.stringOrNull("intentId"))
            "activity" -> state.copy(
                transcript = state.transcript.map { it.copy(streaming = false) },
                lastEventId = eventId,
                phase = CursorSessionPhase.fromWire(payload.optString("state")),
                activity = payload.optString("state").takeIf(String::isNotBlank),
            )
            "question", "permission", "plan" -> reduceControl(state, frame, payload, nestedPayload, kind, eventId)
            "task" -> {
                // A task with neither title nor description is ignored. Its id falls back to
                // toolCallId and then to the title, and status defaults to running.
                val title = nestedPayload.optString("title").ifBlank { nestedPayload.optString("description") }
                if (title.isBlank()) state else {
                    val task = CursorTask(
                        id = nestedPayload.optString("id").ifBlank { nestedPayload.optString("toolCallId") }.ifBlank { title },
                        title = title,
                        status = nestedPayload.optString("status").ifBlank { "running" },
                        detail = nestedPayload.optString("content").takeIf(String::isNotBlank),
                    )
                    // A task with the same id replaces the earlier entry and moves to the end of
                    // the list.
                    state.copy(
                        lastEventId = eventId,
                        tasks = state.tasks.filterNot { it.id == task.id } + task,
                    )
                }
            }
            "todos" -> {
                val todoItems = nestedPayload.optJSONArray("todos")
                    ?: nestedPayload.optJSONArray("items")
                    ?: JSONArray()
                val todos = (0 until todoItems.length()).mapNotNull { index ->
                    val todo = todoItems.optJSONObject(index) ?: return@mapNotNull null
                    val text = todo.optString("text").ifBlank { todo.optString("title") }
                    if (text.isBlank()) null else CursorTodo(
                        id = todo.optString("id").ifBlank { "todo:$index:$text" },
                        title = text,
                        status = todo.optString("status").ifBlank {
                            if (todo.optBoolean("completed")) "completed" else "pending"
                        },
                    )
                }
                state.copy(lastEventId = eventId, todos = todos)
            }
            "artifact" -> nestedPayload.optString("artifactId").ifBlank { nestedPayload.optString("toolCallId") }.takeIf(String::isNotBlank)?.let { id ->
                val artifact = CursorArtifact(
                    id = id,
                    path = nestedPayload.stringOrNull("pathToken") ?: "",
                    kind = nestedPayload.stringOrNull("mimeType") ?: "artifact",
                    content = nestedPayload.stringOrNull("imageData"),
                    title = nestedPayload.stringOrNull("title"),
                )
                // An artifact needs artifactId or toolCallId, otherwise the frame is ignored. An
                // artifact with the same id replaces the earlier entry and moves to the end.
                state.copy(
                    lastEventId = eventId,
                    artifacts = state.artifacts.filterNot { it.id == id } + artifact,
                )
            } ?: state
            "cursor_scm_result" -> reduceReview(state, frame, eventId)
            "control_receipt" -> {
                // The receipt settles a control request, so the control with that request id is
                // removed.
                val receiptId = frame.optString("requestId").ifBlank { nestedPayload.optString("requestId") }
                state.copy(lastEventId = eventId, controls = state.controls.filterNot { it.id == receiptId })
            }
            else -> state
        }
        // Stamping runs for every frame with a positive sequence, even when the branch left the
        // state unchanged, so lastSequence still advances. oldestSequence only ever moves down.
        if (sequence > 0) {
            next = next.copy(
                lastSequence = sequence,
                oldestSequence = minOf(state.oldestSequence ?: sequence, sequence),
                blockSequences = stampNewBlocks(state, next, sequence),
            )
        }
        return next
    }

    /** Records [sequence] for every block appended between [before] and [after] that has none yet. */
    private fun stampNewBlocks(
        before: CursorSessionState,
        after: CursorSessionState,
        sequence: Long,
    ): Map<String, Long> {
        // Only the tail beyond the earlier transcript length is checked, and ids that already have
        // a stamp keep it. Example: 3 blocks before and 5 after, at sequence 42, stamps blocks 4
        // and 5 with 42.
        if (after.transcript.size <= before.transcript.size) return after.blockSequences
        val newIds = after.transcript.subList(before.transcript.size, after.transcript.size)
            .map { it.id }
            .filter { !after.blockSequences.containsKey(it) }
        if (newIds.isEmpty()) return after.blockSequences
        return after.blockSequences + newIds.associateWith { sequence }
    }

    fun firstSequenceFrom(state: CursorSessionState, index: Int): Long? {
        // Returns the sequence of the first stamped block at or after index, or null if there is
        // none.
        for (position in index until state.transcript.size) {
            val sequence = state.blockSequences[state.transcript[position].id]
            if (sequence != null) return sequence
        }
        return null
    }

    /** Drops the first [count] blocks; null when no remaining block carries a sequence. */
    fun dropHead(state: CursorSessionState, count: Int): CursorSessionState? {
        // Returns null when nothing or everything would be dropped, so the transcript never ends
        // up empty.
        if (count <= 0 || count >= state.transcript.size) return null
        // oldestSequence moves up to the first stamped block that is kept. Example: stamps [5, 6,
        // none, 7] with count 2 give 7.
        val floor = firstSequenceFrom(state, count) ?: return null
        val droppedIds = state.transcript.subList(0, count).map { it.id }.toSet()
        return state.copy(
            transcript = state.transcript.drop(count),
            oldestSequence = floor,
            blockSequences = state.blockSequences.filterKeys { it !in droppedIds },
        )
    }

    /**
     * Frames are reduced in the given order into an empty state. A positive sequence gives id-less
     * blocks the event id "cursor-page:<sequence>" and stamps the blocks that frame appended.
     */
    fun prependOlderHistory(
        state: CursorSessionState,
        frames: List<JSONObject>,
        hasMore: Boolean,
        pageFloor: Long? = null,
    ): CursorSessionState {
        var fetched = CursorSessionState(state.session)
        val sequenced = frames.map { it to it.optLong("cursorStreamSequence", it.optLong("_sequence", 0)) }
        for ((frame, sequence) in sequenced) {
            val kind = if (frame.optString("type") == "cursor_event") frame.optString("kind") else frame.optString("type")
            if (kind == "content") {
                val event = frame.optJSONObject("payload") ?: frame
                val reduced = reduceContent(fetched, event, if (sequence > 0) "cursor-page:$sequence" else null, null)
                fetched = if (sequence > 0) {
                    reduced.copy(blockSequences = stampNewBlocks(fetched, reduced, sequence))
                } else reduced
            }
        }
        val existingIds = state.transcript.map { it.id }.toSet()
        // Blocks already present are dropped, and the rest stop streaming.
        val older = fetched.transcript.filter { it.id !in existingIds }.map { it.copy(streaming = false) }.toMutableList()
        val newer = state.transcript.toMutableList()
        val last = older.lastOrNull()
        val first = newer.firstOrNull()
        // Join an assistant or thought block that was split across the page boundary.
        if (last != null && first != null && last.kind == first.kind &&
            (last.kind == "assistant" || last.kind == "thought") &&
            last.intentId != null && last.intentId == first.intentId
        ) {
            // Example: older ends with assistant "Hel" and newer starts with assistant "lo" for
            // the same intent. Newer's first block becomes "Hello" under its own id, with older
            // media first. The older half is removed and its stamp is not carried over.
            val joinedText = last.text + first.text
            val joinedMedia = last.media?.let { it + (first.media ?: emptyList()) } ?: first.media
            newer[0] = first.copy(text = joinedText, media = joinedMedia)
            older.removeAt(older.size - 1)
        }
        // floor is the smaller of pageFloor and the page's lowest positive sequence.
        // oldestSequence only ever moves down.
        val floor = listOfNotNull(
            pageFloor,
            sequenced.mapNotNull { (_, sequence) -> sequence.takeIf { it > 0 } }.minOrNull(),
        ).minOrNull()
        val transcript = older + newer
        val oldestSequence = if (floor != null) minOf(state.oldestSequence ?: floor, floor) else state.oldestSequence
        // serverHasOlder takes hasMore as given. Only the stamps of the prepended blocks are
        // added.
        return state.copy(
            transcript = transcript,
            oldestSequence = oldestSequence,
            serverHasOlder = hasMore,
            blockSequences = state.blockSequences + older.mapNotNull { block ->
                fetched.blockSequences[block.id]?.let { block.id to it }
            },
        )
    }

    private fun sameHistoryCursor(requested: JSONObject?, current: String?): Boolean {
        if (requested == null || current == null) return false
        // Cursors are compared as JSON by inode and offset, and a current cursor that does not
        // parse never matches. The different defaults, -1 and -2, make two cursors that both lack
        // an offset unequal.
        val currentCursor = runCatching { JSONObject(current) }.getOrNull() ?: return false
        return requested.optString("inode") == currentCursor.optString("inode") &&
            requested.optLong("offset", -1) == currentCursor.optLong("offset", -2)
    }

    private fun reduceContent(
        state: CursorSessionState,
        payload: JSONObject,
        eventId: String?,
        intentId: String?,
    ): CursorSessionState {
        // Content may be wrapped in a block object. Text falls back from text to content.text to
        // title.
        val event = payload.optJSONObject("block") ?: payload
        val updateType = event.optString("sessionUpdate")
        val content = event.optJSONObject("content")
        val text = event.optString("text").ifBlank { content?.optString("text") ?: "" }.ifBlank { event.optString("title") }
        // Unknown update types, including a missing one, become assistant blocks.
        val kind = when (updateType) {
            "tool_call_update" -> "tool"
            "user_message_chunk" -> "user"
            "tool_call" -> "tool"
            "agent_thought_chunk" -> "thought"
            else -> "assistant"
        }
        val blockIntentId = intentId ?: event.stringOrNull("intentId")
        val sentAt = if (kind == "user") outgoingMessageTime(
            payload.stringOrNull("sentAt") ?: event.stringOrNull("createdAt"),
        ) else null
        // A user block with an intent id gets the pending's local id, so the server echo lands on
        // the row the overlay manages.
        val remoteToolId = if (kind == "user" && blockIntentId != null) "local:$blockIntentId"
            else event.optString("toolCallId").ifBlank { event.optString("id") }
        // Without a remote id, the block id comes from the continuing streaming block, else from
        // the event id, else from kind and transcript size, for example "assistant:4".
        val blockId = remoteToolId
            .ifBlank {
                // A live chunk continues the streaming block of the same kind and intent.
                val matchingAssistant = state.transcript.lastOrNull()?.takeIf {
                    updateType.endsWith("chunk") &&
                        !event.optBoolean("historical") &&
                        it.kind == kind &&
                        it.intentId == blockIntentId &&
                        it.streaming
                }
                matchingAssistant?.id ?: eventId ?: "$kind:${state.transcript.size}"
            }
        val image = imageMedia(content)
        // A media update only swaps the image of an existing block with that remote id. It never
        // replaces media that has a URL with media that has none.
        if (event.optBoolean("mediaUpdate")) {
            val index = state.transcript.indexOfFirst { it.id == remoteToolId }
            if (index < 0 || image == null) return state
            val current = state.transcript[index]
            if (current.media.orEmpty().any { it.url != null || it.thumbUrl != null } && image.url == null && image.thumbUrl == null) return state
            val transcript = state.transcript.toMutableList()
            transcript[index] = current.copy(media = listOf(image))
            return state.copy(transcript = transcript)
        }
        // indexOfLast picks the newest block when ids repeat.
        val exactIndex = state.transcript.indexOfLast { it.id == blockId }.takeIf { it >= 0 }
        // An id-less image without text attaches to the latest block of the same kind.
        val existingIndex = exactIndex ?: if (remoteToolId.isBlank() && image != null) {
            state.transcript.indices.lastOrNull { index ->
                val candidate = state.transcript[index]
                candidate.kind == kind
            }?.takeIf { text.isBlank() }
        } else null
        val transcript = state.transcript.toMutableList()
        if (existingIndex != null) {
            val current = transcript[existingIndex]
            // replace overwrites the text. A user block with an intent keeps the server's text
            // unless it is blank. Other blocks append each non-blank chunk.
            val nextText = if (event.optBoolean("replace")) text
                else if (kind == "user" && blockIntentId != null) text.ifBlank { current.text }
                else if (text.isNotBlank()) current.text + text
                else current.text
            // A matched user block with an intent is marked acceptedByACP, and every user block
            // counts as handed off. Streaming is recomputed, so a non-chunk or historical update
            // ends the stream.
            transcript[existingIndex] = current.copy(
                intentId = blockIntentId ?: current.intentId,
                deliveryState = if (kind == "user" && blockIntentId != null) "acceptedByACP" else current.deliveryState,
                text = nextText, media = appendMedia(current.media, image),
                streaming = updateType.endsWith("chunk") && !event.optBoolean("historical"),
                sentAt = current.sentAt ?: sentAt,
                handoffConfirmed = current.handoffConfirmed || kind == "user",
            )
        } else if (text.isNotBlank() || image != null || kind == "tool") {
            val title = event.optString("title").ifBlank { event.optString("name") }.takeIf(String::isNotBlank)
            val input = event.optJSONObject("input")
            // Tool details come from the input's path or target_directory, its command or
            // description, and the edit strings.
            val details = CursorActivityPolicy.details(
                name = title,
                path = input?.optString("path")?.ifBlank { input.optString("target_directory") }?.takeIf(String::isNotBlank),
                command = input?.optString("command")?.ifBlank { input.optString("description") }?.takeIf(String::isNotBlank),
                oldString = input?.optString("old_string")?.takeIf(String::isNotBlank),
                newString = input?.optString("new_string")?.takeIf(String::isNotBlank),
                contents = input?.optString("contents")?.takeIf(String::isNotBlank),
            )
            transcript += CursorTranscriptBlock(
                id = blockId,
                kind = kind,
                text = text,
                toolName = title,
                toolPath = details.path,
                toolCommand = details.command,
                additions = details.additions,
                deletions = details.deletions,
                streaming = updateType.endsWith("chunk") && !event.optBoolean("historical"),
                media = image?.let { listOf(it) }, intentId = blockIntentId, sentAt = sentAt,
                handoffConfirmed = kind == "user",
            )
        }
        // The phase turns WORKING while any non-user block streams, except that NEEDS_INPUT is
        // kept. Otherwise it stays as it was.
        return state.copy(lastEventId = eventId, transcript = transcript, phase = if (transcript.any { it.streaming && it.kind != "user" }) (if (state.phase == CursorSessionPhase.NEEDS_INPUT) state.phase else CursorSessionPhase.WORKING) else state.phase)
    }

    private fun reduceControl(
        state: CursorSessionState,
        frame: JSONObject,
        payload: JSONObject,
        details: JSONObject,
        kind: String,
        eventId: String?,
    ): CursorSessionState {
        // A control without a request id is ignored. The same id replaces an earlier control, and
        // the session then needs input.
        val id = frame.optString("requestId").ifBlank { payload.optString("requestId") }
        if (id.isBlank()) return state
        val toolCall = details.optJSONObject("toolCall")
        val options = parseControlOptions(details.optJSONArray("options"))
        val questionsField = details.optJSONArray("questions")
        // Questions without text are skipped. Their ids fall back to questionId, then id, then
        // "question-<index>".
        val parsedQuestions = (0 until (questionsField?.length() ?: 0)).mapNotNull { index ->
            val question = questionsField?.optJSONObject(index) ?: return@mapNotNull null
            val text = question.optString("question").ifBlank { question.optString("text") }
            if (text.isBlank()) null else CursorControlQuestion(
                id = question.optString("questionId").ifBlank { question.optString("id").ifBlank { "question-$index" } },
                label = text,
                options = parseControlOptions(question.optJSONArray("options")),
            )
        }
        // The title falls back through title, question and the tool call's title to "<kind>
        // request", for example "permission request". sessionId defaults to the current session.
        val control = CursorControlRequest(
            id = id,
            kind = kind,
            title = details.optString("title").ifBlank { details.optString("question") }
                .ifBlank { toolCall?.optString("title").orEmpty().ifBlank { "$kind request" } },
            detail = details.optString("description").ifBlank { details.optString("content") }.takeIf(String::isNotBlank),
            sessionId = payload.optString("sessionId").ifBlank { state.session.id },
            options = options,
            questions = parsedQuestions,
        )
        return state.copy(
            lastEventId = eventId,
            phase = CursorSessionPhase.NEEDS_INPUT,
            controls = state.controls.filterNot { it.id == control.id } + control,
        )
    }

    /**
     * Options need a label, name or text. Their id falls back to optionId, then id, then
     * "option-<index>" by array position.
     */
    private fun parseControlOptions(field: JSONArray?): List<CursorControlOption> = (0 until (field?.length() ?: 0)).mapNotNull { index ->
        val candidate = field?.optJSONObject(index) ?: return@mapNotNull null
        val label = candidate.optString("label").ifBlank {
            candidate.optString("name").ifBlank { candidate.optString("text") }
        }
        if (label.isBlank()) null else CursorControlOption(
            id = candidate.optString("optionId").ifBlank { candidate.optString("id").ifBlank { "option-$index" } },
            label = label,
            description = candidate.optString("description").takeIf(String::isNotBlank),
        )
    }

    private fun reduceReview(state: CursorSessionState, frame: JSONObject, eventId: String?): CursorSessionState {
        val result = frame.optJSONObject("result") ?: return state
        val status = result.optJSONObject("status")
        val diffObject = result.optJSONObject("diff")
        val pull = result.optJSONObject("pullRequest")
        val diff = diffObject?.optString("text").orEmpty()
        // File names come from unified diff headers. Example: a modified file appears as "---
        // a/x.kt" and "+++ b/x.kt" and is listed once as x.kt. /dev/null, used for added or
        // deleted files, is dropped.
        val changedFiles = diff.lineSequence()
            .filter { it.startsWith("+++ b/") || it.startsWith("--- a/") }
            .map { it.removePrefix("+++ b/").removePrefix("--- a/") }
            .filter { it != "/dev/null" }
            .distinct()
            .toList()
        val label = buildString {
            // The count uses status.changed when present, otherwise the number of files found in
            // the diff, giving for example "3 changed files · diff truncated".
            append(status?.optInt("changed", changedFiles.size) ?: changedFiles.size)
            append(" changed files")
            if (diffObject?.optBoolean("truncated") == true) append(" · diff truncated")
        }
        // Additions and deletions count lines starting with + or -, skipping the +++ and ---
        // headers. A zero or missing pull request number becomes null.
        val review = CursorReview(
            summary = label,
            files = changedFiles,
            additions = diff.lineSequence().count { it.startsWith("+") && !it.startsWith("+++") },
            deletions = diff.lineSequence().count { it.startsWith("-") && !it.startsWith("---") },
            diff = diff,
            pullRequestNumber = pull?.optInt("number")?.takeIf { it > 0 },
            pullRequestUrl = pull?.optString("url")?.takeIf(String::isNotBlank),
            expectedHeadSha = pull?.optString("headRefOid")?.takeIf(String::isNotBlank),
            confirmationToken = result.optString("mergeConfirmationToken").takeIf(String::isNotBlank),
        )
        // A review result always moves the phase to READY_FOR_REVIEW and replaces any earlier
        // review.
        return state.copy(lastEventId = eventId, phase = CursorSessionPhase.READY_FOR_REVIEW, review = review)
    }

    private fun imageMedia(content: JSONObject?): CCMedia? {
        // Only image content yields media. URL and thumbnail must be absolute http(s), and
        // thumbUrl falls back to thumbnailUrl.
        if (content == null || content.optString("type") != "image") return null
        val url = httpURL(content.optString("url").takeIf { it.isNotBlank() })
        val thumb = httpURL(content.optString("thumbUrl").ifBlank { content.optString("thumbnailUrl") }.takeIf { it.isNotBlank() })
        // Without a usable URL, a placeholder is still made when the content has a loading key or
        // is marked failed. Its state is then loading, or failed, which wins over loading. The
        // MIME type defaults to image/jpeg, and non-positive width and height become null.
        if (url == null && thumb == null && !content.has("loading") && !content.optBoolean("failed")) return null
        return CCMedia(
            mediaId = content.optString("mediaId").takeIf(String::isNotBlank),
            url = url,
            filename = content.optString("filename").takeIf(String::isNotBlank),
            mimeType = content.optString("mimeType").ifBlank { "image/jpeg" },
            sizeBytes = if (content.has("sizeBytes")) content.optLong("sizeBytes") else null,
            thumbUrl = thumb,
            thumbMediaId = content.optString("thumbMediaId").takeIf(String::isNotBlank),
            encrypted = content.optBoolean("encrypted", false),
            e2eSessionId = content.optString("e2eSessionId").takeIf(String::isNotBlank),
            state = if (content.optBoolean("failed")) "failed" else if (url == null && thumb == null) "loading" else null,
            width = content.optInt("width", 0).takeIf { it > 0 },
            height = content.optInt("height", 0).takeIf { it > 0 },
        )
    }

    /** Accept only an absolute HTTP(S) URL. */
    private fun httpURL(value: String?): String? {
        // The scheme check ignores case, but the trimmed value is returned as written, so an
        // upper-case HTTPS scheme is accepted and kept.
        val candidate = value?.trim().orEmpty()
        if (candidate.isEmpty()) return null
        val lower = candidate.lowercase(Locale.ROOT)
        return candidate.takeIf { lower.startsWith("http://") || lower.startsWith("https://") }
    }

    /** Append [next] unless an entry with the same url, thumbnail url or media id is already present. */
    private fun appendMedia(existing: List<CCMedia>?, next: CCMedia?): List<CCMedia>? {
        if (next == null) return existing
        // The key is the url, else the thumbnail url, else the media id, and it is checked against
        // all three fields of each entry. Media with none of them is always appended.
        val nextKey = next.url ?: next.thumbUrl ?: next.mediaId
        if (nextKey != null && existing.orEmpty().any {
                it.url == nextKey || it.thumbUrl == nextKey || it.mediaId == nextKey
            }
        ) return existing
        return existing.orEmpty() + next
    }
}
