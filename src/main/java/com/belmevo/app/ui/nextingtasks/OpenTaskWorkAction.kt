/*
 * When invoked, passes the captured work to the openWork callback.
 */
package com.belmevo.app.ui.nextingtasks

internal class OpenTaskWorkAction(
    private val openWork: (ConsoleWork) -> Unit,
    private val work: ConsoleWork,
) : () -> Unit {
    override operator fun invoke() {
        openWork(work)
    }
}
