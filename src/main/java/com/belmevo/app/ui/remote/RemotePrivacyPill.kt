/*
 * Enumerates privacy pill states; showsProgress holds only for Checking, TurningOn and TurningOff.
 */
package com.belmevo.app.ui.remote

enum class RemotePrivacyPill {
    Unsupported,
    Unknown,
    Checking,
    StateMissing,
    TurningOn,
    TurningOff,
    On,
    Off,
    Failed;

    val showsProgress get() = this == Checking || this == TurningOn || this == TurningOff
}
