package com.belmevo.app.ui.grok

import com.belmevo.app.data.local.GrokTranscriptCache

/**
 * Loads the cached open-session window for [sessionId] from the transcript cache, or
 * null when nothing is cached.
 */
	private fun restoreCachedPaper(account: String, sessionId: String, source: String): GrokTranscriptCache.OpenWindow? {
		// Passes 240 explicitly, unlike loadSnapshot, which calls loadOpenWindow without it.
		return GrokTranscriptCache.loadOpenWindow(account, sessionId, source, 240)
	}
