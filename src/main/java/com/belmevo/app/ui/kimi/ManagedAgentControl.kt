/*
 * Allows submitting unless the control's params object carries an unsupportedReason key.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONObject

object ManagedAgentControl {
    fun canSubmit(control: JSONObject): Boolean = control.optJSONObject("params")?.has("unsupportedReason") != true
}
