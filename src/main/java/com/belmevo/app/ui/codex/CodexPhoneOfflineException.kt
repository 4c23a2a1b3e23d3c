/*
 * Signals an I/O failure whose message is "phone_offline".
 */
package com.belmevo.app.ui.codex

import java.io.IOException

internal class CodexPhoneOfflineException : IOException("phone_offline")
