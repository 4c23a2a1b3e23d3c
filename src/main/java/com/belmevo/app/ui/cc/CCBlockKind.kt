/*
 * Kinds of transcript entry that a CCBlock can represent.
 */
package com.belmevo.app.ui.cc

enum class CCBlockKind { User, Assistant, Thinking, ToolUse, ToolResult, System, Image }
