/*
 * When invoked, passes the captured entry's work to the openWork callback.
 */
package com.belmevo.app.ui.nextingtasks

internal class OpenWorkAction(
    private val openWork: (ConsoleWork) -> Unit,
    private val entry: ConsoleEntry,
) : () -> Unit {
    override operator fun invoke() {
        openWork(entry.work)
    }
}
