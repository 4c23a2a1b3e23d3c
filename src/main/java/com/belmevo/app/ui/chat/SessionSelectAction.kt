/*
 * Click action passing the session's key to the selection callback.
 */
package com.belmevo.app.ui.chat

private class SessionSelectAction(
    private val onSelect: (String) -> Unit,
    private val session: ChatGatewaySession
) : () -> Unit {
    override fun invoke() = onSelect(session.key)
}
