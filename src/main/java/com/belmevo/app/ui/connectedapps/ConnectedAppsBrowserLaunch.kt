/*
 * Pairs a URL with a nonce, so equal URLs with different nonces still compare unequal.
 */
package com.belmevo.app.ui.connectedapps

data class ConnectedAppsBrowserLaunch(val nonce: Long, val url: String)
