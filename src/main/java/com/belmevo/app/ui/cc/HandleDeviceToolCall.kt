/*
 * Runs one device tool call from a server frame and reports its outcome through ccDeviceToolResult
 * under the frame's call id. Unknown tools and skills disabled on this device are refused before
 * the parameters are parsed. Otherwise the output of dispatch is sent as a success, and an
 * exception from it is sent as a failure.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.ui.skills.DeviceSkillPrefs
import com.belmevo.app.ui.skills.DeviceToolDefs
import org.json.JSONObject

internal class HandleDeviceToolCall(
    private val frame: CCFrame.DeviceToolCall,
    private val model: CCSessionViewModel,
) {
    suspend fun run() {
        val def = DeviceToolDefs.find(frame.tool)
        if (def == null) {
            // Any failure while sending the result is swallowed, so run returns normally.
            runCatching {
                model.api.ccDeviceToolResult(frame.callId, false, null,
                    "unknown tool: ${frame.tool}", model.engine)
            }
            return
        }
        if (!DeviceSkillPrefs.isEnabled(model.appContext, def.skill)) {
            runCatching {
                model.api.ccDeviceToolResult(frame.callId, false, null,
                    "Skill ${def.skill.key} is disabled on this device", model.engine)
            }
            return
        }
        // Unparseable parameters fall back to an empty object.
        val args = runCatching { JSONObject(frame.paramsJson) }.getOrDefault(JSONObject())
        // An exception from dispatch becomes a failure result that carries its message.
        try {
            val json = def.dispatch(model.appContext, args)
            runCatching {
                model.api.ccDeviceToolResult(frame.callId, true, json, null, model.engine)
            }
        } catch (e: Exception) {
            runCatching {
                model.api.ccDeviceToolResult(frame.callId, false, null, e.message ?: "error", model.engine)
            }
        }
    }
}
