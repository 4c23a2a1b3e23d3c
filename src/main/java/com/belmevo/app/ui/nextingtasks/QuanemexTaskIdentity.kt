package com.belmevo.app.ui.nextingtasks

/** Task-ID canonicalization: trim, lowercase, strip one `task-` prefix, so
 *  mixed-case, prefixed, and padded references converge on one id. */
object QuanemexTaskIdentity {
    fun canonical(raw: String): String {
        // " Task-AB " becomes "ab"; "task-task-7" loses one prefix, giving "task-7".
        val id = raw.trim().lowercase()
        return id.removePrefix("task-")
    }
}
