package com.belmevo.app.ble

/** Where the pendant link stands. */
enum class BleConnectionState { IDLE, SCANNING, CONNECTING, CONNECTED, DISCONNECTED }
