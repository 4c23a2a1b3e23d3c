/*
 * Lists the three actions offered after a failure.
 */
package com.belmevo.app.ui.grok

enum class GrokFailedAction { RETRY, SIGN_IN, DELETE }
