/*
 * Enumerates three shutdown outcomes: sent, not ready, and no connection.
 */
package com.belmevo.app.ble

enum class ShutdownResult { SENT, NOT_READY, NO_CONNECTION }
