package com.belmevo.app.util

/**
 * Recognisers for the error texts that computer bridges forward from the agent CLIs. Matching is
 * case-insensitive.
 */
private val UNRESUMABLE_SESSION = Regex(
    "no conversation found|session not found|no rollout found|thread not found|(cannot|can't|could not|unable to) resume",
    RegexOption.IGNORE_CASE,
)
private val CODEX_RUNNER_EXIT = Regex("""\bcodex\b.*\bexit(ed|s)?\b""", RegexOption.IGNORE_CASE)
private val CLAUDE_API_ERROR = Regex("""^\s*API Error\b""", RegexOption.IGNORE_CASE)

/** The session named in the request can no longer be resumed on the computer. */
val String.indicatesUnresumableSession: Boolean
    get() = UNRESUMABLE_SESSION.containsMatchIn(this)

/** The Codex process on the computer exited, so no turn is running any more. */
val String.indicatesCodexRunnerExitNotice: Boolean
    get() = CODEX_RUNNER_EXIT.containsMatchIn(this)

/** Claude Code reported an "API Error: ..." from its model API instead of a reply. */
fun isClaudeApiErrorNotice(errors: String): Boolean = CLAUDE_API_ERROR.containsMatchIn(errors)
