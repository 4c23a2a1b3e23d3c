/*
 * A key function that returns null for every item.
 */
package com.belmevo.app.ui.computer

private object ComputerPaperListDefaultKey : Function1<Any, Any?> {
    override fun invoke(it: Any): Any? {
        return null
    }
}
