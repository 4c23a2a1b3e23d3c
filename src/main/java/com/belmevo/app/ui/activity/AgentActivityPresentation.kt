/*
 * Turns agent activity messages into the title, summary and detail shown for a tool step, in
 * Chinese when zh is set. tool caps the text, recognises a file-result block, and otherwise labels
 * the text through toolTitle.
 */
package com.belmevo.app.ui.activity

object AgentActivityPresentation {
    /** [stdout], [stderr] and [result] are the separate streams of a tool run, when it reports them. */
    data class Tool(
        val title: String,
        val summary: String,
        val detail: String,
        val stdout: String? = null,
        val stderr: String? = null,
        val result: String? = null,
    )

    const val maximumDetailCharacters = 16_000

    /**
     * The text must consist only of a path, a file type marker and content, with whitespace
     * between them; group 1 is the path, and group 2 is content that may span lines.
     */
    private val fileResult = Regex(
        "\\A\\s*<path>([^<>]+)</path>\\s*<type>file</type>\\s*<content>" +
            "([\\s\\S]*)</content>\\s*\\z"
    )

    /**
     * User messages and error cards never count; otherwise a role or card of "tool" is enough.
     */
    fun isTool(role: String, card: String?) =
        role != "user" && card != "error" && (role == "tool" || card == "tool")

    fun working(zh: Boolean) = if (zh) "工作中…" else "Working…"

    fun toolTitle(name: String, zh: Boolean) = when (name.lowercase()) {
        "search", "web_search" -> if (zh) "搜索网页" else "Search the web"
        "bash", "exec", "pwsh", "shell", "exec_command" -> if (zh) "执行命令" else "Run command"
        "code", "run_code" -> if (zh) "运行代码" else "Run code"
        "file_read", "read_file", "read" -> if (zh) "读取文件" else "Read file"
        "file_write", "write_file", "write" -> if (zh) "写入文件" else "Write file"
        "edit_file", "apply_patch", "edit" -> if (zh) "编辑文件" else "Edit file"
        "glob", "list_files", "list_dir", "list_directory" -> if (zh) "查找文件" else "Find files"
        "grep", "search_files" -> if (zh) "搜索文件内容" else "Search file contents"
        "web_fetch", "fetch" -> if (zh) "读取网页" else "Read webpage"
        "computer_list" -> if (zh) "列出我的电脑" else "List my computers"
        "computer_observe" -> if (zh) "查看电脑" else "Check computer"
        "computer_delegate" -> if (zh) "委派任务" else "Delegate task"
        "computer_wait" -> if (zh) "正在监听" else "Listening"
        "computer_stop" -> if (zh) "停止任务" else "Stop task"
        else -> if (zh) "工具操作" else "Tool activity"
    }

    fun tool(name: String = "", text: String, zh: Boolean): Tool {
        val truncated = text.length > maximumDetailCharacters
        val suffix = if (truncated) {
            if (zh) "\n…内容已截断" else "\n…Content truncated"
        } else ""
        val output = text.take(maximumDetailCharacters)
        // Truncated text is never parsed as a file result and is shown raw with the suffix.
        val file = if (truncated) null else fileResult.matchEntire(output)
        if (file != null) {
            val path = file.groupValues[1].trim()
            val result = file.groupValues[2].trim()
            val title = when (result) {
                "Created file" -> if (zh) "已创建文件" else "File created"
                else -> if (zh) "文件操作结果" else "File operation result"
            }
            return Tool(title, path.substringAfterLast('/'), "$path\n\n$result")
        }

        val fallback = output.trim()
        // Without a name, the text before the first colon is used, so "computer_list: 2 found"
        // gives "computer_list".
        val actualName = name.ifEmpty { fallback.split(":", limit = 2).first() }
        // Only computer_ tools get a summary: the text after the first colon, trimmed of spaces
        // and tabs, when ": " occurs anywhere. For example, the text above gives "2 found".
        val summary = when {
            !actualName.startsWith("computer_") -> ""
            ": " in fallback -> fallback.split(":", limit = 2)[1].trim(' ', '\t')
            else -> ""
        }
        return Tool(toolTitle(actualName, zh), summary, output + suffix)
    }
}
