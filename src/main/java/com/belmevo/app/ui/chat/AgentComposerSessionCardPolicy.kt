package com.belmevo.app.ui.chat

/**
 * BelmeVo-only visual policy for agent composer capability cards:
 * fixed height, corner radius and leaf folder label.
 */
object AgentComposerSessionCardPolicy {
    const val cardHeightDp: Double = 50.0
    const val cardCornerRadiusDp: Double = 14.0

    /** "/Users/someone/project" -> "/project" (leaf folder); root or blank yields "". */
    fun displayFolder(path: String): String {
        // E.g. "/a/b/" becomes "/b". "/" trims to empty and yields "". "proj", which has no slash,
        // yields "/proj".
        val trimmed = path.trim().trimEnd('/')
        if (trimmed.isEmpty()) return ""
        return "/" + trimmed.substringAfterLast('/').removePrefix("/")
    }
}
