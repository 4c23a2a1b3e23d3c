/*
 * Sends a cancel RPC for the active operation, but only when the caller's identity is current,
 * stopping is allowed, the id matches activeOperationId and the projection allows cancelling it.
 */
package com.belmevo.app.ui.dsh

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun DshStore.cancelOperation(
    operationId: String?,
    expected: DshCommandIdentity,
) {
    val id = operationId ?: return
    if (
        !current(expected) ||
        !state.value.canStop ||
        id != state.value.activeOperationId
    ) {
        return
    }
    val session = projection ?: return
    if (!session.canCancel(id, true)) return
    try {
        rpc(
            "cancel",
            JSONObject().put("expectedOperationId", id),
        )
        // The notice only reports that the request was sent, not that the stop happened; a stale
        // identity skips both the notice and failure handling.
        if (current(expected)) {
            mutable.update {
                it.copy(
                    notice =
                        copy(
                            "停止请求已发送，等待电脑确认",
                            "Stop requested; waiting for computer confirmation",
                        ),
                )
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (current(expected)) fail(error)
    }
}
