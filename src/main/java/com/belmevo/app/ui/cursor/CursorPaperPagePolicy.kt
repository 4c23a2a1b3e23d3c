/*
 * Constant flags, both false, consulted about paper publishing and transcript rebuilds.
 */
package com.belmevo.app.ui.cursor

object CursorPaperPagePolicy {
    fun lastSequencePublishesPaper(): Boolean = false
    fun connectionPollRebuildsTranscript(): Boolean = false
}
