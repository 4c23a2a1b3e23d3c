/*
 * Turns a per-skill key function into an index-based one by reading items[index] first; an
 * out-of-range index throws.
 */
package com.belmevo.app.ui.skills

private class ItemKeyMapper2(
    private val key: (DeviceSkill) -> Any?,
    private val items: List<DeviceSkill>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
