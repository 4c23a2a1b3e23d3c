package com.belmevo.app.ble

import android.bluetooth.BluetoothDevice
import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

/**
 * Decide whether a found peripheral belongs to THIS phone. Cloud holder state is authoritative
 * when reachable; when the cloud can't be asked, the device is treated as free.
 */
internal suspend fun BleManager.checkHolderGate(knownHwId: String, device: BluetoothDevice) {
    // Cloud unreachable → we can't ask the server "who holds this?", so treat it as not held.
    val cloudClaimsHeldByOther = try {
        cloudAPI.getMyDevices()
            .firstOrNull { it.hardwareId?.equals(knownHwId, ignoreCase = true) == true }
            ?.holder?.isThisPhone == false   // someone OTHER than us holds it
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        false
    }
    // Holder gate: clear on free; block on held.
    val heldByOther = cloudClaimsHeldByOther
    if (heldByOther) {
        // Held by another phone — DON'T connect, and block this device briefly.
        holderGateBlockedHwId = knownHwId
        holderGateBlockedUntilMs = System.currentTimeMillis() + 10_000L
        _heldByOtherPhone.value = true
        Log.d("BleManager", "Skipping $knownHwId (${device.address}) — held by another phone; switch requires explicit takeover")
    } else {
        // Free (or unknown) — auto-connect.
        holderGateBlockedHwId = null
        _heldByOtherPhone.value = false
        if (!connecting && !userRequestedDisconnect) {
            Log.d("BleManager", "Found device ${safeDeviceName(device)} — connecting (holder free)")
            stopScan()
            connectToDevice(device)
        }
    }
}
