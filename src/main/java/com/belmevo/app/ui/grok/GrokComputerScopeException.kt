/*
 * Reports why a request could not be scoped, using the reason code as its message.
 */
package com.belmevo.app.ui.grok

internal class GrokComputerScopeException(reason: String) : IllegalStateException(reason)
