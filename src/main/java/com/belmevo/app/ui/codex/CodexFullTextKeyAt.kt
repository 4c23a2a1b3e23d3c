/*
 * Turns a per-string key function into an index-based lookup over items.
 */
package com.belmevo.app.ui.codex

private class CodexFullTextKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
