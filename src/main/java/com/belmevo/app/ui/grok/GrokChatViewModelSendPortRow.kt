/*
 * Loads the send owner's cached open-window snapshot, or null when no window is cached.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.local.GrokTranscriptCache

private fun loadSnapshot(owner: GrokSendOwner, source: String): GrokWindowSnapshot? {
		return GrokTranscriptCache.loadOpenWindow(owner.account, owner.sessionId, source)?.snapshot
	}
