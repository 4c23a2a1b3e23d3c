/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.belmevo.app.ui.dsh

object DshPaperNullContentType : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
