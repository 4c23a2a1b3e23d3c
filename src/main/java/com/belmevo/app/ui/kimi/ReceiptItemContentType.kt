/*
 * Maps an index to the content type of the string-to-string map entry there.
 */
package com.belmevo.app.ui.kimi

private class ReceiptItemContentType(
    private val contentType: (Map.Entry<String, String>) -> Any?,
    private val items: List<Map.Entry<String, String>>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
