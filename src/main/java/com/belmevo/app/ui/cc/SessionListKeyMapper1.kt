/*
 * Maps a lazy list index to an item key by applying key to that session.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCSession

class SessionListKeyMapper1(
    private val key: (CCSession) -> Any,
    private val items: List<CCSession>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
