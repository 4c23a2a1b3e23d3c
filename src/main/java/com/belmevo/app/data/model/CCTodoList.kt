package com.belmevo.app.data.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A decoded snapshot of the Claude Code task board derived from a transcript.
 */
data class CCTodoList(
    val items: List<CCTodoItem>,
    val sourceKey: String,
    val sourceIndex: Int? = null,
    val sourceTimestamp: String? = null,
) {
    /**
     * Each count is recomputed on every access by scanning `items` with the item's own status
     * flag.
     */
    val pendingCount: Int get() = items.count { it.isPending }
    val inProgressCount: Int get() = items.count { it.isInProgress }
    val completedCount: Int get() = items.count { it.isCompleted }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val array = JSONArray()
        for (item in items) {
            // A null id or activeForm is written as JSON null, so the key is still present;
            // `fromJson` reads it back as null through `optionalString`.
            array.put(
                JSONObject()
                    .put("id", item.id ?: JSONObject.NULL)
                    .put("content", item.content)
                    .put("status", item.status)
                    .put("activeForm", item.activeForm ?: JSONObject.NULL)
                    .put("blockedBy", JSONArray(item.blockedBy)),
            )
        }
        // A null sourceIndex or sourceTimestamp is also written as JSON null so that the round
        // trip through `fromJson` restores null rather than a default.
        return JSONObject()
            .put("items", array)
            .put("sourceKey", sourceKey)
            .put("sourceIndex", sourceIndex ?: JSONObject.NULL)
            .put("sourceTimestamp", sourceTimestamp ?: JSONObject.NULL)
    }

    companion object {
        fun fromJson(obj: JSONObject): CCTodoList? {
            // Only a missing or non-array `items` makes the whole cache unreadable; every other
            // field falls back to a default.
            val array = obj.optJSONArray("items") ?: return null
            val sourceKey = obj.optString("sourceKey", "")
            val timestampPattern = Regex("^\\d{4}-\\d{2}-\\d{2}T")
            val timestamp = optionalString(obj, "sourceTimestamp")
                ?: sourceKey.split('|').take(2).firstOrNull { timestampPattern.containsMatchIn(it) }
            val sourceIndex = if (obj.has("sourceIndex") && !obj.isNull("sourceIndex")) {
                // A non-numeric stored value makes `optInt` return 0 rather than null.
                obj.optInt("sourceIndex")
            } else {
                null
            }
            return CCTodoList(
                items = decodeLegacyItems(array, allowCacheIds = true),
                sourceKey = sourceKey,
                sourceIndex = sourceIndex,
                sourceTimestamp = timestamp,
            )
        }

        /**
         * An empty string counts as absent, the same as a missing key or JSON null.
         */
        private fun optionalString(obj: JSONObject, key: String): String? =
            if (obj.has(key) && !obj.isNull(key)) obj.optString(key).takeIf { it.isNotEmpty() } else null

        /**
         * A null array yields an empty list, and empty entries are dropped.
         */
        private fun stringList(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).mapNotNull { index ->
                arr.optString(index, "").takeIf { it.isNotEmpty() }
            }
        }

        private fun decodeLegacyItems(arr: JSONArray, allowCacheIds: Boolean = false): List<CCTodoItem> {
            val out = ArrayList<CCTodoItem>(arr.length())
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val content = obj.optString("content", "")
                if (content.isEmpty()) continue
                out += CCTodoItem(
                    id = if (allowCacheIds) optionalString(obj, "id") else null,
                    content = content,
                    status = obj.optString("status", "pending"),
                    activeForm = optionalString(obj, "activeForm"),
                    blockedBy = if (allowCacheIds) stringList(obj.optJSONArray("blockedBy")) else emptyList(),
                )
            }
            return out
        }

        /**
         * Unlike the legacy decoder, a single non-object row returns null, so the caller ignores
         * the whole snapshot instead of keeping part of it.
         */
        private fun decodeTaskItems(arr: JSONArray): List<CCTodoItem>? {
            val out = ArrayList<CCTodoItem>(arr.length())
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: return null
                val content = obj.optString("subject", "") // Task CLI carries title in `subject`
                if (content.isEmpty()) continue
                out += CCTodoItem(
                    id = optionalString(obj, "id"),
                    content = content,
                    status = obj.optString("status", "pending"),
                    activeForm = optionalString(obj, "activeForm"),
                    blockedBy = stringList(obj.optJSONArray("blockedBy")),
                )
            }
            return out
        }

        /**
         * Both null input and unparseable text give null, which callers treat as "skip this
         * entry".
         */
        private fun jsonObject(inputJson: String?): JSONObject? = inputJson?.let {
            try {
                JSONObject(it)
            } catch (_: Exception) {
                null
            }
        }

        private fun sourceKeyOf(entry: CCEntry): String {
            val input = entry.inputJson ?: ""
            return if (entry.kind == "tool_use" && entry.name == "TodoWrite") {
                listOf(entry.timestamp ?: "", input.length.toString(), input.take(32)).joinToString("|")
            } else if (entry.kind == "task_result" && entry.toolUseId != null) {
                listOf(entry.kind, entry.timestamp ?: "", entry.toolUseId).joinToString("|")
            } else {
                listOf(
                    entry.kind,
                    entry.timestamp ?: "",
                    entry.uuid ?: entry.toolUseId ?: "",
                    input.length.toString(),
                    input.take(32),
                ).joinToString("|")
            }
        }

        /**
         * Marks entries that can affect the board. Any tool whose name starts with "Task" counts,
         * not only the ones `derive` applies.
         */
        private val CCEntry.isTaskEntry: Boolean
            get() = kind == "task_snapshot" ||
                kind == "task_result" ||
                (kind == "tool_use" && (name == "TodoWrite" || name?.startsWith("Task") == true))

        private enum class LegacyWriteState { PENDING, ACCEPTED, REJECTED }

        /**
         * With a uuid, the write is accepted only once a later `tool_result` carrying that id
         * exists and is not an error. With no result yet it stays PENDING and is not applied.
         * Without a uuid, the first `tool_result` before the next `tool_use` decides, and finding
         * none counts as accepted.
         */
        private fun legacyWriteState(index: Int, entries: List<CCEntry>): LegacyWriteState {
            val useId = entries[index].uuid
            if (useId != null) {
                val result = entries.drop(index + 1).firstOrNull {
                    it.kind == "tool_result" && it.toolUseId == useId
                }
                return when {
                    result == null -> LegacyWriteState.PENDING
                    result.isError -> LegacyWriteState.REJECTED
                    else -> LegacyWriteState.ACCEPTED
                }
            }

            for (entry in entries.drop(index + 1)) {
                if (entry.kind == "tool_use") break
                if (entry.kind == "tool_result") {
                    return if (entry.isError) LegacyWriteState.REJECTED else LegacyWriteState.ACCEPTED
                }
            }
            return LegacyWriteState.ACCEPTED
        }

        /**
         * Replaces the item with the same id in place, keeping its position; an item with a null
         * id is always appended.
         */
        private fun upsert(item: CCTodoItem, items: MutableList<CCTodoItem>) {
            val id = item.id
            val existing = if (id != null) items.indexOfFirst { it.id == id } else -1
            if (existing >= 0) items[existing] = item else items += item
        }

        /** Apply `TaskUpdate`; returns false when the update names no tracked task. */
        private fun applyUpdate(input: JSONObject, items: MutableList<CCTodoItem>): Boolean {
            // A missing or empty taskId means the update cannot be applied.
            val taskId = input.optString("taskId", "")
            if (taskId.isEmpty()) return false
            // Deletion removes the task and strips its id from every other item's blockers. It
            // reports a change if the task existed or any item listed it as a blocker.
            if (input.optString("status", "") == "deleted") {
                val removed = items.any { it.id == taskId || taskId in it.blockedBy }
                items.removeAll { it.id == taskId }
                for (i in items.indices) {
                    val item = items[i]
                    if (taskId in item.blockedBy) {
                        items[i] = item.copy(blockedBy = item.blockedBy.filter { it != taskId })
                    }
                }
                return removed
            }

            var changed = false
            val index = items.indexOfFirst { it.id == taskId }
            if (index >= 0) {
                val current = items[index]
                val blockedBy = current.blockedBy.toMutableList()
                // New blockers are appended only if absent, so repeating an update does not
                // duplicate entries.
                for (blocker in stringList(input.optJSONArray("addBlockedBy"))) {
                    if (blocker !in blockedBy) blockedBy += blocker
                }
                // Fields the update omits or leaves empty keep their current values.
                items[index] = current.copy(
                    content = optionalString(input, "subject") ?: current.content,
                    status = optionalString(input, "status") ?: current.status,
                    activeForm = optionalString(input, "activeForm") ?: current.activeForm,
                    blockedBy = blockedBy,
                )
                changed = true
            }

            // Each listed dependent that exists gets taskId added to its blockers. For example,
            // `taskId` "3" with `addBlocks` ["4"] turns item 4's blockers [] into ["3"].
            // Dependents that are not tracked are ignored.
            for (dependent in stringList(input.optJSONArray("addBlocks"))) {
                val dependentIndex = items.indexOfFirst { it.id == dependent }
                if (dependentIndex >= 0) {
                    val dependentItem = items[dependentIndex]
                    if (taskId !in dependentItem.blockedBy) {
                        items[dependentIndex] = dependentItem.copy(blockedBy = dependentItem.blockedBy + taskId)
                        changed = true
                    } else {
                        changed = true
                    }
                }
            }
            return changed
        }

        /**
         * Derive task-board state from [entries] and an optional prior derivation. Accepted `TodoWrite`
         * calls replace the whole list; `task_snapshot` and `task_result` entries replace or update it,
         * falling back to the `_taskTool` envelope when the matching tool use is not in [entries].
         */
        fun derive(
            entries: List<CCEntry>,
            current: CCTodoList?,
            absoluteStartIndex: Int? = null,
        ): CCTodoDeriveResult {
            // An empty entry list yields Absent even when a prior list is given.
            if (entries.isEmpty()) return CCTodoDeriveResult.Absent

            // Work starts from a mutable copy of the prior items, so `current` itself is not
            // modified.
            var items = current?.items?.toMutableList() ?: mutableListOf()
            // Maps tool-use uuids to their entries, but only for entries visited from `start`
            // onward. Results whose tool use lies earlier must rely on the `_taskTool` envelope.
            val taskToolNames = LinkedHashMap<String, CCEntry>()
            var sourceKey = current?.sourceKey ?: ""
            var sourceIndex = current?.sourceIndex
            var sourceTimestamp = current?.sourceTimestamp
            var indexAssignedFromCurrent = false
            var changed = false
            var hasTaskEntry = entries.any { it.isTaskEntry }

            val currentSourceIndex = sourceIndex
            if (current != null) {
                val currentKey = current.sourceKey
                hasTaskEntry = hasTaskEntry || entries.indices.reversed().any { index ->
                    entries[index].isTaskEntry && sourceKeyOf(entries[index]) == currentKey
                }
            }

            // Chooses where replay begins. If the entry matching the current key is present,
            // replay resumes just after it. Otherwise, with absoluteStartIndex 100 and a stored
            // sourceIndex 103, replay starts at the first task entry after local index 3.
            val start: Int = when {
                current != null -> {
                    // Resume right after the entry that produced the current state when it is present.
                    val currentKey = current.sourceKey
                    val lastTaskIndex = entries.indices.reversed().firstOrNull { index ->
                        entries[index].isTaskEntry && sourceKeyOf(entries[index]) == currentKey
                    }
                    if (lastTaskIndex != null) {
                        // A prior list that lacked an index gets one from the matched entry. This
                        // is reported even if nothing else changes.
                        if (sourceIndex == null && absoluteStartIndex != null) {
                            sourceIndex = absoluteStartIndex + lastTaskIndex
                            indexAssignedFromCurrent = true
                        }
                        lastTaskIndex + 1
                    } else {
                        val currentAbsoluteIndex = currentSourceIndex
                        if (currentAbsoluteIndex != null && absoluteStartIndex != null) {
                            val local = currentAbsoluteIndex - absoluteStartIndex
                            entries.indices.firstOrNull { index ->
                                index > local && entries[index].isTaskEntry
                            } ?: entries.size
                        } else if (absoluteStartIndex != null) {
                            // With absolute positions but no stored index, replay starts at the
                            // first task entry; with none, it starts at the end and processes
                            // nothing.
                            entries.indexOfFirst { it.isTaskEntry }.let { if (it >= 0) it else entries.size }
                        } else {
                            val currentTimestamp = current.sourceTimestamp
                            // With neither index nor timestamp, the whole list is replayed from
                            // the beginning.
                            if (currentTimestamp == null) {
                                0
                            } else {
                                // Timestamps are compared as plain strings, which orders them
                                // correctly only when they share one fixed-width format.
                                entries.indexOfFirst { entry ->
                                    entry.isTaskEntry && (entry.timestamp ?: "") > currentTimestamp
                                }.let { if (it >= 0) it else entries.size }
                            }
                        }
                    }
                }
                else -> 0
            }

            for (index in start until entries.size) {
                val entry = entries[index]
                val entryAbsoluteIndex = absoluteStartIndex?.plus(index)
                if (entry.kind == "tool_use") {
                    val name = entry.name
                    if (name == "TodoWrite" || name?.startsWith("Task") == true) hasTaskEntry = true
                    val toolUseUuid = entry.uuid
                    if (name?.startsWith("Task") == true && toolUseUuid != null) {
                        taskToolNames[toolUseUuid] = entry
                    }
                    if (entry.name != "TodoWrite") continue
                    if (legacyWriteState(index, entries) != LegacyWriteState.ACCEPTED) continue
                    val input = jsonObject(entry.inputJson) ?: continue
                    val rows = input.optJSONArray("todos") ?: continue
                    // A write with any non-object row is ignored as a whole.
                    if ((0 until rows.length()).any { row -> rows.optJSONObject(row) == null }) continue
                    val decoded = decodeLegacyItems(rows)
                    items = decoded.toMutableList()
                    sourceKey = sourceKeyOf(entry)
                    // Without absolute positions, the previous sourceIndex is kept rather than
                    // cleared.
                    sourceIndex = entryAbsoluteIndex ?: sourceIndex
                    entry.timestamp?.let { sourceTimestamp = it }
                    changed = true
                    continue
                }

                if (entry.kind == "task_snapshot" || entry.kind == "task_result") {
                    hasTaskEntry = true
                }

                when (entry.kind) {
                    "task_snapshot" -> {
                        val input = jsonObject(entry.inputJson) ?: continue
                        val rows = input.optJSONArray("tasks") ?: continue
                        // A null decode means the snapshot had a malformed row and is skipped
                        // entirely.
                        val decoded = decodeTaskItems(rows) ?: continue
                        items = decoded.toMutableList()
                        sourceKey = sourceKeyOf(entry)
                        sourceIndex = entryAbsoluteIndex ?: sourceIndex
                        entry.timestamp?.let { sourceTimestamp = it }
                        changed = true
                    }

                    "task_result" -> {
                        // Error results never change the list.
                        if (entry.isError) continue
                        val input = jsonObject(entry.inputJson) ?: continue
                        val toolUseUuid = entry.toolUseId
                        val toolUse = toolUseUuid?.let { taskToolNames[it] }
                        val envelope = input.optJSONObject("_taskTool")
                        // Takes the tool name from a tool use seen in this pass, else from the
                        // envelope; if neither supplies it, the result is skipped.
                        val toolName = toolUse?.name ?: optionalString(envelope ?: JSONObject(), "name") ?: continue
                        // Input comes from the matching tool use first, then the envelope's input,
                        // else an empty object. The empty object makes `TaskUpdate` fail its
                        // taskId check.
                        val toolInput = jsonObject(toolUse?.inputJson) ?: envelope?.optJSONObject("input") ?: JSONObject()
                        when (toolName) {
                            "TaskList" -> {
                                // A `TaskList` result replaces the whole list, just like a
                                // snapshot.
                                val rows = input.optJSONArray("tasks") ?: continue
                                val decoded = decodeTaskItems(rows) ?: continue
                                items = decoded.toMutableList()
                            }
                            "TaskCreate" -> {
                                val task = input.optJSONObject("task") ?: continue
                                val taskId = task.optString("id", "")
                                val content = optionalString(task, "subject")
                                    ?: optionalString(toolInput, "subject")
                                // A created task needs both an id and a subject, the subject taken
                                // from the result or else from the tool input.
                                if (taskId.isEmpty() || content.isNullOrEmpty()) continue
                                val item = CCTodoItem(
                                    id = taskId,
                                    content = content,
                                    status = task.optString("status", "pending"),
                                    activeForm = optionalString(task, "activeForm") ?: optionalString(toolInput, "activeForm"),
                                    blockedBy = stringList(task.optJSONArray("blockedBy")),
                                )
                                upsert(item, items)
                            }
                            "TaskUpdate" -> if (!applyUpdate(toolInput, items)) continue
                            else -> continue
                        }
                        // Reached only when a `TaskList`, `TaskCreate` or `TaskUpdate` branch
                        // actually applied something.
                        sourceKey = sourceKeyOf(entry)
                        sourceIndex = entryAbsoluteIndex ?: sourceIndex
                        entry.timestamp?.let { sourceTimestamp = it }
                        changed = true
                    }
                }
            }

            // Without changes, a newly assigned index still yields Found. Otherwise the result is
            // Unchanged if any task activity was seen, and Absent if there was none.
            if (!changed) {
                return when {
                    indexAssignedFromCurrent && current != null ->
                        CCTodoDeriveResult.Found(current.copy(sourceIndex = sourceIndex))
                    hasTaskEntry -> CCTodoDeriveResult.Unchanged
                    else -> CCTodoDeriveResult.Absent
                }
            }

            val updated = CCTodoList(
                items = items.toList(),
                sourceKey = sourceKey,
                sourceIndex = sourceIndex,
                sourceTimestamp = sourceTimestamp,
            )
            // Data-class equality compares items and all source fields, so a replay that
            // reproduces the prior list exactly reports Unchanged.
            return if (updated == current) CCTodoDeriveResult.Unchanged else CCTodoDeriveResult.Found(updated)
        }
    }
}
