package com.belmevo.app.ui.pi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

/**
 * Declining sends {"confirmed": false} as the reply to requestId.
 */
fun submitUnconfirmed(store: PiStore, sessionId: String, requestId: String, result: MutableState<JSONObject?>) {
  submit(store, sessionId, requestId, result, JSONObject().put("confirmed", false))
}

private fun submitValue(value: String, store: PiStore, sessionId: String, requestId: String, result: MutableState<JSONObject?>) {
  submit(store, sessionId, requestId, result, JSONObject().put("value", value))
}

@Composable
private fun RowScope.ButtonLabel(text: String) { Text(text) }
@Composable
private fun PlaceholderText(options: JSONObject) { Text(options.optString("placeholder", copy("回答", "Answer"))) }

@Composable
private fun ActionButton(mode: String, store: PiStore, sessionId: String, requestId: String, text: MutableState<String>, result: MutableState<JSONObject?>) {
  // Only input and editor modes get a Submit button. The lambda reads text.value when clicked, so
  // it sends whatever was typed last rather than the text at composition.
  if (mode == "input" || mode == "editor") TextButton(onClick = scoped(store, sessionId) { submitValue(text.value, store, sessionId, requestId, result) }) { Text(copy("提交", "Submit")) }
}

@Composable
private fun CancelButton(store: PiStore, sessionId: String, requestId: String, result: MutableState<JSONObject?>) {
  // Cancel sends {"cancelled": true}, which differs from submitUnconfirmed's {"confirmed": false}.
  TextButton(onClick = scoped(store, sessionId, { submit(store, sessionId, requestId, result, JSONObject().put("cancelled", true)) })) { Text(copy("取消", "Cancel")) }
}

fun currentState(state: State<PiState>): PiState = state.value
/**
 * Each setter replaces the whole held value.
 */
private fun setInput(state: MutableState<String>, value: String) { state.value = value }
private fun setInputText(state: MutableState<String>, value: String) { state.value = value }
private fun setPending(state: MutableState<JSONObject>, value: JSONObject) { state.value = value }
private fun setDraftText(state: MutableState<String>, value: String) { state.value = value }
private fun setRows(state: MutableState<List<PiPaperRow>>, value: List<PiPaperRow>) { state.value = value }
private fun setEditorText(state: MutableState<String>, value: String) { state.value = value }
private fun setResult(state: MutableState<JSONObject?>, value: JSONObject) { state.value = value }
private fun setPreview(state: MutableState<JSONObject?>, value: JSONObject) { state.value = value }
