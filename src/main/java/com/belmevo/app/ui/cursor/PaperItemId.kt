/*
 * Stateless function object that maps a paper item to its id.
 */
package com.belmevo.app.ui.cursor

internal object PaperItemId : (CursorPaperItem) -> String {
    override fun invoke(item: CursorPaperItem): String {
        return item.id
    }
}
