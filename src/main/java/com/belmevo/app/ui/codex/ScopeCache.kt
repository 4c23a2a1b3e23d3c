/*
 * Groups mutable codex state in one data class; both LinkedHashMap fields keep key insertion
 * order, and runtime may be null.
 */
package com.belmevo.app.ui.codex

internal data class ScopeCache(
    var entities: LinkedHashMap<String, CodexEntity>,
    var placements: MutableList<CodexPlacement>,
    var coveredWindows: LinkedHashMap<String, MutableSet<String>>,
    var runtime: CodexRuntime?,
    var requests: CodexRequestMap,
    var operations: MutableList<CodexOperation>
)
