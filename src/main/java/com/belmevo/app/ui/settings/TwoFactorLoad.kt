package com.belmevo.app.ui.settings

/**
 * Result of loading the 2FA status.
 */
sealed class TwoFactorLoad {
    data object Loading : TwoFactorLoad()

    /**
     * The name is nullable, so code handling On must allow a null name.
     */
    data class On(val name: String?) : TwoFactorLoad()

    data object Off : TwoFactorLoad()
    data object Failed : TwoFactorLoad()

    /** 2FA is not supported. */
    data object Unsupported : TwoFactorLoad()
}
