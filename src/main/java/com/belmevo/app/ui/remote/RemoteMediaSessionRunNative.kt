/*
 * Runs the session's single native event reader until it ends.
 */
package com.belmevo.app.ui.remote

suspend fun RemoteMediaSession.runNative() {
    readNative()
}
