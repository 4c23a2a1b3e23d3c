/*
 * Calls the view model's acknowledge for one fixed entry when invoked.
 */
package com.belmevo.app.ui.nextingtasks

internal class AcknowledgeAction(
    private val vm: ConsoleInboxViewModel,
    private val entry: ConsoleEntry,
) : () -> Unit {
    override operator fun invoke() {
        vm.acknowledge(entry)
    }
}
