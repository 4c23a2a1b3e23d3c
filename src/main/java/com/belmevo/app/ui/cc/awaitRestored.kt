/*
 * Suspends until the restore's result deferred completes, then returns its value.
 */
package com.belmevo.app.ui.cc

internal suspend fun AgentDraftRestore.awaitRestored() = result.await()
