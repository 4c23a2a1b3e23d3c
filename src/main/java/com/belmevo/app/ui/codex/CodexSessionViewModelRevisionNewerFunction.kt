/*
 * Suspend predicate that is true only for values strictly greater than the stored revision: with
 * revision 5, 6 passes and 5 fails.
 */
package com.belmevo.app.ui.codex

internal class CodexSessionViewModelRevisionNewerFunction(
    private val revision: Long,
) : suspend (Long) -> Boolean {
    override suspend fun invoke(value: Long): Boolean {
        return value > revision
    }
}
