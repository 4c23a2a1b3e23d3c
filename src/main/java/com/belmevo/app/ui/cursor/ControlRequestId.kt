/*
 * Stateless function object that returns a control request's id, usable as a key selector.
 */
package com.belmevo.app.ui.cursor

internal object ControlRequestId : (CursorControlRequest) -> String {
    override fun invoke(request: CursorControlRequest): String {
        return request.id
    }
}
