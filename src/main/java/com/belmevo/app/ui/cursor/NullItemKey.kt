/*
 * A stateless singleton function whose result never depends on its argument.
 */
package com.belmevo.app.ui.cursor

/** 对任意项都返回 null。 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
