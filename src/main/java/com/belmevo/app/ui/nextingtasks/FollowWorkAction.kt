/*
 * When invoked, asks the view model to follow the captured work item.
 */
package com.belmevo.app.ui.nextingtasks

internal class FollowWorkAction(
    private val vm: ConsoleInboxViewModel,
    private val work: ConsoleWork,
) : () -> Unit {
    override operator fun invoke() {
        vm.follow(work)
    }
}
