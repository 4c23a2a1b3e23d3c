/*
 * Supplies a content-type function that returns null for every skill, whatever its fields.
 */
package com.belmevo.app.ui.skills

private object DefaultItemContentType : (DeviceSkill) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: DeviceSkill): Any? = null
}
