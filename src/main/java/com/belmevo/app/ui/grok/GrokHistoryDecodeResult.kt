/*
 * Result of decoding history: either a decoded page or a request failure.
 */
package com.belmevo.app.ui.grok

sealed class GrokHistoryDecodeResult {
    data class Page(val page: GrokHistoryDecodedPage) : GrokHistoryDecodeResult()
    data class RequestFailure(val failure: GrokHistoryRequestFailure) : GrokHistoryDecodeResult()
}
