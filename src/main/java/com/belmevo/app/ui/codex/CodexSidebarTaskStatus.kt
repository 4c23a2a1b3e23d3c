/*
 * Lists the four states a sidebar task can show, from awaiting approval to completed.
 */
package com.belmevo.app.ui.codex

enum class CodexSidebarTaskStatus {
    AwaitingApproval,
    NeedsInput,
    Working,
    Completed,
}
