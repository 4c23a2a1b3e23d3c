/*
 * Exception carrying a short failure code, which also serves as its message.
 */
package com.belmevo.app.ble

class FirmwareUpdateException(val code: String) : Exception(code)
