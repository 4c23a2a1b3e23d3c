/*
 * Single function object returning null for any argument, including null itself.
 */
package com.belmevo.app.ui.connectedapps

private object DirectoryNullLambda5 : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
