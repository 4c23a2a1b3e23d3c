/*
 * Runs the suspend block in place and returns its result.
 */
package com.belmevo.app.ui.grok

import kotlinx.coroutines.CoroutineScope

private suspend fun <T> CoroutineScope.pinned(block: suspend () -> T): T {
	return block()
}
