/*
 * Turns a per-string content-type function into an index-based lookup over items.
 */
package com.belmevo.app.ui.codex

private class CodexFullTextTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
