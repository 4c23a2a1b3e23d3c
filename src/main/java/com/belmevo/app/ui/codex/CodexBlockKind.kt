/*
 * Declares eleven fixed kinds, one of which labels each block.
 */
package com.belmevo.app.ui.codex

enum class CodexBlockKind { User, QueuedUser, Assistant, Thinking, ReasoningSummary, ToolUse, ToolResult, FileChange, Exploring, System, Image }
