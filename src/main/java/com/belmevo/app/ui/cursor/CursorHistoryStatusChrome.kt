/*
 * The empty paper state uses primary ink only when it shows an error.
 */
package com.belmevo.app.ui.cursor

internal object CursorHistoryStatusChrome {
    fun emptyPaperUsesPrimaryInk(isError: Boolean): Boolean = isError
}
