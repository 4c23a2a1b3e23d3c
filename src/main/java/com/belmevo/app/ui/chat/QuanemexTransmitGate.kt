/*
 * Enumerates the three possible results of a transmit check.
 */
package com.belmevo.app.ui.chat

enum class QuanemexTransmitGate { TRANSMIT, WAIT_FOR_CONNECTION, FAIL_COMPUTER_OFFLINE }
