/*
 * A function that ignores the session it receives and always returns null.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCSession

object SessionListNullLambda1 : Function1<CCSession, Nothing?> {
    override fun invoke(session: CCSession): Nothing? = null
}
