/*
 * Turns a capabilities JSON payload into a value object whose fields always have defaults, so
 * callers never handle a missing payload. fromJson reads "modeIds" and "modelIds" first and uses
 * "engines" and "models" only when those lists come out empty. It derives plan and ask support
 * from the engine list and feature support from the nested "supports" object. The Boolean? fields
 * keep null when a key is not reported.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONObject

data class CursorCapabilities(
  val revision: String = "",
  val protocolVersion: Int = 0,
  val engines: List<String> = emptyList(),
  val models: List<String> = emptyList(),
  val supportsPlan: Boolean = false,
  val supportsAsk: Boolean = false,
  val supportsReview: Boolean = false,
  val supportsArtifacts: Boolean = false,
  val supportsAttachments: Boolean = false,
  val supported: Boolean? = null,
  val configured: Boolean? = null,
  val connected: Boolean? = null,
  val canList: Boolean? = null,
  val canSend: Boolean? = null,
  val canCreate: Boolean? = null,
  val canCancel: Boolean? = null,
  val canRespondToPermission: Boolean? = null,
  val canRespondToQuestion: Boolean? = null,
  val canRespondToPlan: Boolean? = null,
  val version: String? = null,
) {
  companion object {
    fun fromJson(json: JSONObject?): CursorCapabilities {
      // A null payload gives the all-default instance, with every flag false or null and every
      // list empty.
      if (json == null) return CursorCapabilities()
      val supports = json.optJSONObject("supports")
      // The fallback runs only on an empty list, so {"modeIds":[],"engines":["plan"]} yields
      // ["plan"] and supportsPlan becomes true.
      val engines = json.strings("modeIds").ifEmpty { json.strings("engines") }
      val models = json.strings("modelIds").ifEmpty { json.strings("models") }
      return CursorCapabilities(
        revision = json.optString("revision"),
        protocolVersion = json.optInt("protocolVersion"),
        engines = engines,
        models = models,
        supportsPlan = engines.contains("plan"),
        supportsAsk = engines.contains("ask"),
        supportsReview = supports?.optBoolean("worktree") == true,
        supportsArtifacts = supports?.optBoolean("images") == true,
        supportsAttachments = supports?.optBoolean("images") == true,
        supported = json.optionalBoolean("supported"),
        configured = json.optionalBoolean("configured"),
        connected = json.optionalBoolean("connected"),
        canList = json.optionalBoolean("canList"),
        canSend = json.optionalBoolean("canSend"),
        canCreate = json.optionalBoolean("canCreate"),
        canCancel = json.optionalBoolean("canCancel"),
        canRespondToPermission = json.optionalBoolean("canRespondToPermission"),
        canRespondToQuestion = json.optionalBoolean("canRespondToQuestion"),
        canRespondToPlan = json.optionalBoolean("canRespondToPlan"),
        version = json.optString("version").ifBlank { null },
      )
    }

    private fun JSONObject.strings(key: String): List<String> = optJSONArray(key).toStrings()
  }
}
