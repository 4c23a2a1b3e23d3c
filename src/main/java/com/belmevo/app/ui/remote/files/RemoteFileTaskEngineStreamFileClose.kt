/*
 * Closes the stream, capturing anything thrown in a Result instead of propagating it.
 */
package com.belmevo.app.ui.remote.files

import java.io.InputStream

private fun RemoteFileTaskEngine.closeStream(stream: InputStream) = runCatching { stream.close() }
