/*
 * Pairs a conflicting name with a deferred reply carrying the chosen strategy and a flag.
 */
package com.belmevo.app.ui.remote.files

import kotlinx.coroutines.CompletableDeferred

internal class ConflictPrompt(val name: String, val reply: CompletableDeferred<Pair<RemoteFileConflictStrategy, Boolean>>)
