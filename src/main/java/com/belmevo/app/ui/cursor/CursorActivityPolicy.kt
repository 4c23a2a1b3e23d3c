/*
 * Turns a run of Cursor tool blocks into one activity row. kind sorts each tool name into a
 * category. row walks the blocks in order: it counts searches, collects deduped file labels and
 * commands, and sums the additions and deletions each block already carries. It then builds the
 * summary with editCaption or exploreCaption, in English or Chinese. details derives per-tool line
 * deltas from old, new or written text through lineCount.
 */
package com.belmevo.app.ui.cursor

/** Groups Cursor tool noise into human activity summaries and diff stats. */
object CursorActivityPolicy {

    enum class Kind { FILE, SEARCH, EDIT, COMMAND, IGNORE }

    data class ToolDetails(
        val path: String?,
        val command: String?,
        val additions: Int,
        val deletions: Int
    )

    /**
     * Names are trimmed but matched case-sensitively, so null, unknown names and other casings
     * such as "read" all become IGNORE, which row skips.
     */
    fun kind(toolName: String?): Kind =
        when (toolName?.trim()) {
            "Read" -> Kind.FILE
            "Glob" -> Kind.FILE
            "Grep" -> Kind.SEARCH
            "SearchConversations" -> Kind.SEARCH
            "StrReplace", "Write", "Delete" -> Kind.EDIT
            "Shell" -> Kind.COMMAND
            else -> Kind.IGNORE
        }

    /**
     * Counts newline-separated parts, so a trailing newline adds one: "a\nb\n" gives 3, "abc"
     * gives 1, and null or "" gives 0.
     */
    fun lineCount(text: String?): Int =
        when {
            text.isNullOrEmpty() -> 0
            else -> text.split("\n").size
        }

    /**
     * Keeps only the text after the last slash, then after the last backslash, so "C:\src\App.kt"
     * gives "App.kt". A path ending in a separator gives an empty label.
     */
    fun fileLabel(path: String): String =
        path.substringAfterLast('/').substringAfterLast('\\')

    /**
     * Unlike kind, this does not trim the name, so a padded name falls to the zero-delta branch.
     * Delete reports at least one deletion even when contents are null or empty.
     */
    fun details(
        name: String?,
        path: String?,
        command: String?,
        oldString: String?,
        newString: String?,
        contents: String?
    ): ToolDetails =
        when (name) {
            "StrReplace" -> ToolDetails(
                path = path,
                command = command,
                additions = lineCount(newString),
                deletions = lineCount(oldString)
            )
            "Write" -> ToolDetails(
                path = path,
                command = command,
                additions = lineCount(contents),
                deletions = 0
            )
            "Delete" -> ToolDetails(
                path = path,
                command = command,
                additions = 0,
                deletions = maxOf(1, lineCount(contents))
            )
            else -> ToolDetails(path = path, command = command, additions = 0, deletions = 0)
        }

    /**
     * Returns null when no block is a file, search, edit or command tool, so an empty or
     * all-ignored list gives no row. The row id comes from the first block even when that block
     * was ignored.
     */
    fun row(
        tools: List<CursorTranscriptBlock>,
        isZh: Boolean
    ): CursorTranscriptRow? {
        val files = mutableListOf<String>()
        val seenFiles = linkedSetOf<String>()
        val edited = mutableListOf<String>()
        val seenEdited = linkedSetOf<String>()
        val commands = mutableListOf<String>()
        var hasFile = false
        var hasEdit = false
        var hasCommand = false
        var searches = 0
        var additions = 0
        var deletions = 0

        // Dedupes by full path but shows only the file name, so two paths with the same base name
        // appear twice under the same label. Blocks with no path dedupe by the fallback name, so
        // all pathless Read blocks collapse into one entry.
        fun rememberFile(list: MutableList<String>, seen: MutableSet<String>, path: String?, fallback: String) {
            val label = when {
                path != null -> fileLabel(path)
                else -> fallback
            }
            val key = path ?: fallback
            if (seen.add(key)) list.add(label)
        }

        for (tool in tools) {
            when (kind(tool.toolName)) {
                Kind.FILE -> {
                    hasFile = true
                    rememberFile(
                        files,
                        seenFiles,
                        tool.toolPath,
                        tool.toolName ?: "Read"
                    )
                }
                // Searches are only counted, so their paths never reach the file list.
                Kind.SEARCH -> searches++
                Kind.EDIT -> {
                    hasEdit = true
                    // These are the deltas stored on the block; row does not recompute them from
                    // text.
                    additions += tool.additions
                    deletions += tool.deletions
                    rememberFile(
                        edited,
                        seenEdited,
                        tool.toolPath,
                        tool.toolName ?: "Edit"
                    )
                }
                Kind.COMMAND -> {
                    hasCommand = true
                    // A blank or missing command falls back to the tool name, then to "Shell".
                    // Commands are not deduped, so each repeated run counts.
                    commands += tool.toolCommand?.trim()?.ifEmpty { null } ?: tool.toolName ?: "Shell"
                }
                Kind.IGNORE -> Unit
            }
        }

        if (!hasFile && !hasEdit && !hasCommand && searches == 0) return null

        val summary = when {
            // Any edit or command switches to the edit caption, which lists explored files beside
            // edited ones but leaves out searches.
            hasEdit || hasCommand ->
                editCaption(edited.size, files.size, commands.size, additions, deletions, isZh)
            else ->
                exploreCaption(files.size, searches, isZh)
        }

        // Explore rows: file list only.
        // Edit rows: edited files first, then explored-only paths (first-seen dedupe).
        val mergedFiles = when {
            !hasEdit && !hasCommand -> files
            else -> {
                // Seeds the set with edited labels so explored labels already there are dropped.
                // This dedupes by label, not by path. For example, edited [A.kt] and files [A.kt,
                // B.kt] merge to [A.kt, B.kt].
                val fromEdited = edited.toMutableSet()
                val exploredOnly = files.filter { fromEdited.add(it) }
                edited + exploredOnly
            }
        }

        val firstTool = tools.firstOrNull()
        val firstToolId = firstTool?.id ?: "tools"

        return CursorTranscriptRow(
            id = "activity:$firstToolId",
            kind = "activity",
            text = summary,
            files = mergedFiles,
            commands = commands,

            additions = additions,
            deletions = deletions
        )
    }

    /**
     * With no files and no searches this returns "Worked". For example, (2, 1, false) gives
     * "Explored 2 files, 1 search".
     */
    fun exploreCaption(files: Int, searches: Int, isZh: Boolean): String {
        val parts = mutableListOf<String>()
        if (files > 0) {
            parts += if (isZh) {
                "已探索 ${filesWord(files, isZh = true)}"
            } else {
                "Explored ${filesWord(files, isZh = false)}"
            }
        }
        if (searches > 0) {
            parts += if (isZh) {
                "${searches} 次搜索"
            } else {
                searchesWord(searches, isZh = false)
            }
        }
        if (parts.isEmpty()) {
            return if (isZh) "已工作" else "Worked"
        }
        val sep = if (isZh) "，" else ", "
        return parts.joinToString(sep)
    }

    fun editCaption(
        edited: Int,
        explored: Int,
        commands: Int,
        additions: Int,
        deletions: Int,
        isZh: Boolean
    ): String {
        val parts = mutableListOf<String>()
        if (edited > 0) {
            parts += if (isZh) {
                "已编辑 ${filesWord(edited, isZh = true)}"
            } else {
                "Edited ${filesWord(edited, isZh = false)}"
            }
        }
        if (explored > 0) {
            parts += if (isZh) {
                "探索了 ${filesWord(explored, isZh = true)}"
            } else {
                "explored ${filesWord(explored, isZh = false)}"
            }
        }
        if (commands > 0) {
            parts += if (isZh) {
                "运行了 ${commandsWord(commands, isZh = true)}"
            } else {
                "ran ${commandsWord(commands, isZh = false)}"
            }
        }
        val sep = if (isZh) "，" else ", "
        val head = if (parts.isEmpty()) {
            if (isZh) "已工作" else "Worked"
        } else {
            parts.joinToString(sep)
        }
        // The diff suffix appears when either count is positive, so "Edited 1 file" with 3
        // additions and 0 deletions becomes "Edited 1 file +3 -0".
        if (additions <= 0 && deletions <= 0) return head
        return "$head +$additions -$deletions"
    }

    private fun filesWord(count: Int, isZh: Boolean): String =
        if (isZh) {
            "$count 个文件"
        } else {
            // The English text uses the singular only for exactly 1. Both captions pass only
            // positive counts here.
            if (count == 1) "1 file" else "$count files"
        }

    private fun searchesWord(count: Int, isZh: Boolean): String =
        if (isZh) {
            "$count 次搜索"
        } else {
            if (count == 1) "1 search" else "$count searches"
        }

    private fun commandsWord(count: Int, isZh: Boolean): String =
        if (isZh) {
            "$count 条命令"
        } else {
            if (count == 1) "1 command" else "$count commands"
        }
}
