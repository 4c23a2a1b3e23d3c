/*
 * Key function that returns null for every item it is given.
 */
package com.belmevo.app.ui.nextingtasks

object NoItemKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
