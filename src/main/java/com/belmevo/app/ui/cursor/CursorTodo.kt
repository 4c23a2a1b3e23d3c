/*
 * Holds one to-do item with a free-form status string.
 */
package com.belmevo.app.ui.cursor

data class CursorTodo(val id: String, val title: String, val status: String)
