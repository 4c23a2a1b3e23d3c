package com.belmevo.app.ble

/**
 * Why a link is being made: only an explicit new binding may bind unknown hardware, and only
 * after its physical pairing hold.
 */
enum class BleConnectionPurpose { AUTOMATIC_RECONNECT, OWNED_RECONNECT, EXPLICIT_NEW_BINDING }
