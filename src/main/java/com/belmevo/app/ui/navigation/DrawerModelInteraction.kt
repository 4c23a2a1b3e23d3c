/*
 * Tracks touch owners in one shared set, locking every access.
 */
package com.belmevo.app.ui.navigation

/**
 * 터치 중인 소유자들을 추적한다. 하나라도 등록되어 있으면 [active]가 true.
 */
object DrawerModelInteraction {

    private val owners = mutableSetOf<Any>()

    @Synchronized
    fun update(owner: Any, touching: Boolean) {
        // Repeated adds count once; removing an absent owner changes nothing.
        if (touching) owners.add(owner) else owners.remove(owner)
    }

    @Synchronized
    fun active(): Boolean = owners.isNotEmpty()
}
