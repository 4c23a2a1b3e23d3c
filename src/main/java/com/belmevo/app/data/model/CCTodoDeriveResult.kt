package com.belmevo.app.data.model

/** Result of todo derivation from a transcript slice. */
sealed interface CCTodoDeriveResult {
    /** No todo list present in this slice. */
    data object Absent : CCTodoDeriveResult

    /** The current todo list stays as it is. */
    data object Unchanged : CCTodoDeriveResult

    /** A todo list was found or derived. */
    data class Found(val list: CCTodoList) : CCTodoDeriveResult
}
