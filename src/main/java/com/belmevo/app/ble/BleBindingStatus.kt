package com.belmevo.app.ble

/** Progress of the ownership check on the connected hardware, shown while it runs or fails. */
enum class BleBindingStatus { VERIFYING, WAIT_FOR_PAIRING, PAIRING_EXPIRED, BINDING, RETRYING, VERIFY_FAILED, NOT_OWNED }
