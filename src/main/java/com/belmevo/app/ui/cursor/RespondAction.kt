/*
 * Binds one control request to the view model, so each JSON payload passed in goes to respond with
 * that request.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONObject

internal class RespondAction(
    private val viewModel: CursorConnectionViewModel,
    private val control: CursorControlRequest
) : (JSONObject) -> Unit {
    override operator fun invoke(payload: JSONObject) {
        viewModel.respond(control, payload)
    }
}
