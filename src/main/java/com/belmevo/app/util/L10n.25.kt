package com.belmevo.app.util

object L10n {
    /**
     * Every entry passes the English text first and the Chinese second. Members declared with
     * get() are rebuilt on each read, not stored once.
     */
    object ToolActivity {
        fun title(count: Int) = s("Execution · $count tools", "执行过程 · $count 项")
        fun running(count: Int) = s("$count running", "$count 项执行中")
        fun failed(count: Int) = s("$count failed", "$count 项失败")
        fun unconfirmed(count: Int) = s("$count unconfirmed", "$count 项结果未确认")
        val failureNotice get() = s("Some tools failed. Expand execution to view details.", "部分工具执行失败。展开执行过程查看详情。")
        val unconfirmedNotice get() = s("Some tool results are unconfirmed. Expand execution to view details.", "部分工具结果尚未确认。展开执行过程查看详情。")
        val parameters get() = s("Parameters", "参数")
        val result get() = s("Result", "结果")
        val errorDetails get() = s("Error details", "错误详情")
        val noDetails get() = s("No parameters or result details yet.", "暂无参数或结果详情。")
        val emptyCompletion get() = s("Tool completed without a text result.", "工具已完成，未返回文本结果。")
        val expanded get() = s("Expanded", "已展开")
        val collapsed get() = s("Collapsed", "已收起")
        val previousPart get() = s("Previous part", "上一段")
        val nextPart get() = s("Next part", "下一段")
        fun part(index: Int, total: Int) = s("Part $index of $total", "第 $index / $total 段")
        val copyFull get() = s("Copy full text", "复制全文")
    }

    // ── File Storage ──
    object Storage {
        val title get() = s("Storage", "存储")
        val localCache get() = s("Local Cache", "本地缓存")
        val cloudStorage get() = s("Cloud Storage", "云端存储")
        val cloudUnavailable get() = s("Cloud storage temporarily unavailable", "云端存储暂时不可用")
        val loading get() = s("Loading…", "加载中…")
        val unavailable get() = s("Unavailable", "暂不可用")

        val localFiles get() = s("LOCAL CACHE", "本地缓存文件")
        /**
         * The "3 days" figure is literal text here and in cloudDesc, in both languages. A change
         * to it must edit all four strings.
         */
        val localDesc get() = s("On this device — auto-cleaned after 3 days or when too large", "存在本机，超过 3 天或总量过大时自动清理")
        val noLocalFiles get() = s("No cached files", "暂无本地缓存")
        val clearLocal get() = s("Clear Local Cache", "清理本地缓存")
        val clearLocalConfirmTitle get() = s("Clear local cache?", "清理本地缓存？")
        val clearLocalConfirmMsg get() = s("Removes all files cached on this device. They can be re-downloaded when needed.", "删除本机缓存的所有文件，需要时可重新下载。")

        val cloudFiles get() = s("CLOUD FILES", "云端文件")
        val cloudDesc get() = s("Files uploaded to the cloud — auto-deleted after 3 days (not kept long-term)", "上传到云端的图片/文件，3 天后自动删除（不长期留存）")
        val noCloudFiles get() = s("No cloud files", "暂无云端文件")
        val clearCloud get() = s("Clear All Cloud Files", "清空云端文件")
        val clearCloudConfirmTitle get() = s("Clear all cloud files?", "清空所有云端文件？")
        val clearCloudConfirmMsg get() = s("Permanently deletes all your uploaded cloud files. This cannot be undone.", "将永久删除你上传到云端的全部文件，此操作无法恢复。")

        val delete get() = s("Delete", "删除")
        val clear get() = s("Clear", "清除")
        val cancel get() = s("Cancel", "取消")

        val close get() = s("Close", "关闭")
        val previewFailed get() = s("Can't preview this file", "无法预览此文件")
        val openInBrowser get() = s("Open in Browser", "在浏览器中打开")

        val expiringSoon get() = s("Expiring soon", "即将删除")
        /**
         * The braces around n are required: "$nh" would be read as a variable named nh, not n
         * followed by "h".
         */
        fun hoursLeft(n: Long) = s("${n}h left", "$n 小时后删除")
        fun daysLeft(n: Long) = s("${n}d left", "$n 天后删除")

        /**
         * Known engine types map to fixed names that are not passed through s, so they read the
         * same in both languages. Any other value, including an empty string, gets the localized
         * "Other".
         */
        fun engineLabel(type: String): String = when (type) {
            "fastclaw" -> "Quanemex AI"
            "hermes" -> "MyHermes"
            "relay" -> "MyOpenClaw"
            "claude_code" -> "Claude Code"
            "codex" -> "Codex"
            else -> s("Other", "其他")
        }
    }

}
