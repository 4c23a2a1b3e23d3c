package com.belmevo.app.ui.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads a stored outbox file on the IO dispatcher.
internal class ReadOutboxBytes(
    private val viewModel: ChatViewModel,
    private val account: String,
) : suspend (String) -> ByteArray? {
    /**
     * Blocking file reads run on the IO dispatcher; the account is fixed when this step is built.
     */
    override suspend fun invoke(path: String): ByteArray? = withContext(Dispatchers.IO) { viewModel.outbox.read(account, path) }
}
