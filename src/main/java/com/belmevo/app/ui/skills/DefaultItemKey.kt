/*
 * Supplies a key function that returns null for every skill, whatever its fields.
 */
package com.belmevo.app.ui.skills

private object DefaultItemKey : (DeviceSkill) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: DeviceSkill): Any? = null
}
