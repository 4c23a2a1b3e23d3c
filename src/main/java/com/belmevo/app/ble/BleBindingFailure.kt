package com.belmevo.app.ble

/** How a failed ownership lookup or bind is handled (see [BleOwnershipPolicy.classify]). */
enum class BleBindingFailure { FOREIGN, PAIRING_EXPIRED, RETRYABLE, FATAL }
