package com.belmevo.app.ui.nextingtasks

// Callable bound to a specific store instance that dismisses its failure.
internal class DismissFailureFunction(private val store: QuanemexTaskStore) : () -> Unit {
    /**
     * Always acts on the store given at construction. Repeated calls simply dismiss again.
     */
    override fun invoke() {
        store.dismissFailure()
    }
}
