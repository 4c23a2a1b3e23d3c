/*
 * A content-type function that returns null for every item it gets.
 */
package com.belmevo.app.ui.session

internal object ManagedAgentSessionNullContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
