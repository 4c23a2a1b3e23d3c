/*
 * Fetches an account's outbox attachment bytes from the transcript cache.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.local.GrokTranscriptCache

private fun readAttachment(account: String, path: String): ByteArray? {
		return GrokTranscriptCache.readOutboxAttachment(account, path)
	}
