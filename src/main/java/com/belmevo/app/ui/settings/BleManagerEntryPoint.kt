package com.belmevo.app.ui.settings

import com.belmevo.app.ble.BleManager
import com.belmevo.app.ring.RingFirmwareUpdater
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Lets the device section reach the app's single [BleManager] for the readings and the shutdown
 *  command that the settings view model does not forward, and the ring section the ring's
 *  MCUmgr firmware updater. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface BleManagerEntryPoint {
    fun bleManager(): BleManager

    fun ringFirmwareUpdater(): RingFirmwareUpdater
}
