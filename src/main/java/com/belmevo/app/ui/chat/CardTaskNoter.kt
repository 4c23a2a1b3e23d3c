/*
 * Suspending action that registers, as a card task in the task store, each id in cardTaskIds that
 * the store does not hold yet.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.ui.nextingtasks.QuanemexTaskStore

internal class CardTaskNoter(
    private val cardTaskIds: Set<String>,
    private val taskStore: QuanemexTaskStore
) : suspend () -> Unit {
    override suspend fun invoke() {
        for (id in cardTaskIds) {
            // noteCardTask runs only when the store has no task for the id, so ids already present
            // are not noted again.
            if (taskStore.task(id) == null) taskStore.noteCardTask(id)
        }
    }
}
