/*
 * Turns a per-skill content-type function into an index-based one by reading items[index]; an
 * out-of-range index throws.
 */
package com.belmevo.app.ui.skills

private class ItemContentTypeMapper2(
    private val contentType: (DeviceSkill) -> Any?,
    private val items: List<DeviceSkill>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
