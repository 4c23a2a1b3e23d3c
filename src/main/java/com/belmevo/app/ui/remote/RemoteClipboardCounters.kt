package com.belmevo.app.ui.remote

/** Running totals of one clipboard session. */
class RemoteClipboardCounters {
    var sent = 0
    var sentBytes = 0L
    var received = 0
    var receivedBytes = 0L
    var skipped = 0
    var rejected = 0
    var failed = 0
}
