/*
 * Binds one path and the pick-related state into a no-argument callback for pick, forwarding the
 * same fields as PickPathAction.
 */
package com.belmevo.app.ui.grok

internal class PickPathMenuAction(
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
     * The call is positional, so the argument order must match pick's parameters, because
     * accountId and path are both String.
     */
    override fun invoke() =
        pick(accountIsCurrent, onDismiss, onPick, snapshot, source, store, accountId, path)
}
