/*
 * Maps an index to the key computed from the map entry stored there.
 */
package com.belmevo.app.ui.kimi

private class ReceiptItemKey(
    private val key: (Map.Entry<String, String>) -> Any,
    private val items: List<Map.Entry<String, String>>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
