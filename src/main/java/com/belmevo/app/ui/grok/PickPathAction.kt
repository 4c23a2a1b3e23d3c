/*
 * Binds one path and the pick-related state into a no-argument callback that forwards to pick.
 */
package com.belmevo.app.ui.grok

internal class PickPathAction(
    private val path: String,
    private val accountIsCurrent: () -> Boolean,
    private val onDismiss: () -> Unit,
    private val onPick: (String) -> Unit,
    private val snapshot: androidx.compose.runtime.MutableState<GrokProjectSnapshot>,
    private val source: androidx.compose.runtime.MutableState<String>,
    private val store: GrokProjectStore,
    private val accountId: String,
) : () -> Unit {
    /**
     * The call is positional with path last, and accountId is also a String, so swapping those two
     * would still compile.
     */
    override fun invoke() =
        pick(accountIsCurrent, onDismiss, onPick, snapshot, source, store, accountId, path)
}
