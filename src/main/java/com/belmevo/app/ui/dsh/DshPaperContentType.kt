/*
 * Turns a per-row content-type function into a lookup by index over a fixed row list.
 */
package com.belmevo.app.ui.dsh

class DshPaperContentType(
    private val contentType: (DshPaperRow) -> Any,
    private val items: List<DshPaperRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.contentType(this.items[index])
    }
}
