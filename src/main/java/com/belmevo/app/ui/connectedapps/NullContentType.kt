/*
 * Content type function that gives null for every item.
 */
package com.belmevo.app.ui.connectedapps

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
