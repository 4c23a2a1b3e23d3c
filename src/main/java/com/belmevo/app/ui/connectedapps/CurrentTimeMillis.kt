/*
 * Callable clock giving wall-clock milliseconds since the Unix epoch.
 */
package com.belmevo.app.ui.connectedapps

internal object CurrentTimeMillis {
    operator fun invoke(): Long = System.currentTimeMillis()
}
