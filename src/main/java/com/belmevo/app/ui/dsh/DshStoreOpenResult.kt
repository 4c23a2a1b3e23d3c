package com.belmevo.app.ui.dsh

import org.json.JSONObject

/** Starts a new session or loads the given one, handing off [admission] through the rpc. */
internal suspend fun DshStore.openResult(
    session: JSONObject?,
    payload: JSONObject?,
    id: String,
    admission: DshMutationAdmission
): JSONObject {
    val mode = if (session == null) "new" else "load"
    // A null payload throws here before any rpc is sent, in both new and load modes.
    return rpc(mode, payload!!, true, id, beforeHandoff = admission::handoff)
}
