/*
 * Wraps a two-factor error and uses the error's toString as its message.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.ui.settings.TwoFactorError

class MfaException(val error: TwoFactorError) : Exception(error.toString())
