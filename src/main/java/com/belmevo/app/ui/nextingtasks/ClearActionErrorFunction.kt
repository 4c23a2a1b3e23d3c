package com.belmevo.app.ui.nextingtasks

// Callable bound to a specific store instance that clears its action error.
internal class ClearActionErrorFunction(private val store: QuanemexTaskStore) : () -> Unit {
    /**
     * Always acts on the store given at construction. Repeated calls simply clear again.
     */
    override fun invoke() {
        store.clearActionError()
    }
}
