/*
 * Returns the queued and local session id sets unchanged, as a pair.
 */
package com.belmevo.app.ui.chat

internal val turnQueueStatus: suspend (Set<String>, Set<String>) -> Pair<Set<String>, Set<String>> =
    { queuedSessionIds, localSessionIds -> queuedSessionIds to localSessionIds }
