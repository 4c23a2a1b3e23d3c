package com.belmevo.app.ui.cursor

/**
 * create() always runs. An item of the four known types with the same id is dropped, and the new
 * item goes last.
 */
private fun <T> List<T>.upsert(id: String, create: () -> T): List<T> {
    val next = create()
    val key = when (next) {
        is CursorTodo -> next.id
        is CursorTask -> next.id
        is CursorArtifact -> next.id
        is CursorControlRequest -> next.id
        else -> id
    }
    return filter { item ->
        when (item) {
            is CursorTodo -> item.id != key
            is CursorTask -> item.id != key
            is CursorArtifact -> item.id != key
            is CursorControlRequest -> item.id != key
            else -> true
        }
    } + next
}
