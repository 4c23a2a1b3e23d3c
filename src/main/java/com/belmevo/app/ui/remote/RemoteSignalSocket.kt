/*
 * A suspending message channel for signals, with close and the remote close code.
 */
package com.belmevo.app.ui.remote

interface RemoteSignalSocket {
    suspend fun send(message: String)
    suspend fun receive(): String
    suspend fun ping()
    fun close()
    val remoteCloseCode: Int?
}
