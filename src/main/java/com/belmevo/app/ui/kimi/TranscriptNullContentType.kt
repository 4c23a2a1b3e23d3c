/*
 * Ignores its item and always returns null as the content type.
 */
package com.belmevo.app.ui.kimi

private object TranscriptNullContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
