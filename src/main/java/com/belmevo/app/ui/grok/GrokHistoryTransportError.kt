/*
 * Exception carrying a request failure, with the failure's code as message.
 */
package com.belmevo.app.ui.grok

class GrokHistoryTransportError(
    val failure: GrokHistoryRequestFailure,
) : Exception(failure.code)
