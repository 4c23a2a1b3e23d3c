/*
 * Exception that carries a string code, also used as its message.
 */
package com.belmevo.app.ui.remote

class RemoteWireException(val code: String) : Exception(code)
