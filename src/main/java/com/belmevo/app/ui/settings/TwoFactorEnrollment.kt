package com.belmevo.app.ui.settings

/** The enrollment payload shown to the user. `toString` shows only the factor id and never
 *  echoes the SVG/secret/uri. */
data class TwoFactorEnrollment(
    val factorId: String,
    val qrSVG: String,
    val secret: String,
    val uri: String,
) {
    /**
     * String templates and logs using this object get only the factor id.
     */
    override fun toString(): String = "TwoFactorEnrollment(factorId=$factorId)"
}
