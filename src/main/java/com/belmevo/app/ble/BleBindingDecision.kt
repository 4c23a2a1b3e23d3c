package com.belmevo.app.ble

/** What to do with connected hardware once the account's owned hardware ids are known. */
sealed interface BleBindingDecision {
    /** The account already owns it. */
    data object RestoreOwned : BleBindingDecision

    /** New hardware in its pairing window: bind it with the window's nonce. */
    data class Bind(val pairingNonce: String) : BleBindingDecision

    /** New hardware, explicitly added, whose pairing hold has not happened yet. */
    data object WaitForPhysicalPairing : BleBindingDecision

    /** Unknown hardware met without an explicit add. */
    data object RejectUnknown : BleBindingDecision
}
