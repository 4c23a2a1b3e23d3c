/*
 * A function that ignores the entry it receives and always returns null.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCEntry

object TranscriptPaneNullLambda : Function1<CCEntry, Nothing?> {
    override fun invoke(entry: CCEntry): Nothing? = null
}
