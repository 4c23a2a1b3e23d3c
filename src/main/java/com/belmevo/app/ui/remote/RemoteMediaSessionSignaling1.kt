/*
 * Operator form that opens a signaling connection for the session.
 */
package com.belmevo.app.ui.remote

suspend operator fun RemoteMediaSession.invoke(): RemoteSignalConnection = openConnection()
