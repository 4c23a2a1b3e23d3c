/*
 * Does nothing; calling it has no effect and returns Unit.
 */
package com.belmevo.app.ui.kimi

internal fun KimiStore.selectDeviceEntry(): Unit =
    Unit
