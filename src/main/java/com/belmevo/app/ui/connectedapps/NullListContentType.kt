/*
 * Same null-for-every-item function, typed to return Nothing? instead of Any?.
 */
package com.belmevo.app.ui.connectedapps

private object NullListContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
