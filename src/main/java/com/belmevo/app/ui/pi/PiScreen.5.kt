package com.belmevo.app.ui.pi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private fun openArchive(
  payload: JSONObject,
  store: PiStore,
  scope: CoroutineScope,
  status: MutableState<String>,
  records: MutableState<JSONObject?>,
  text: MutableState<String>,
  cursor: MutableState<String>,
) {
  // optString yields an empty string when sourceId is absent, so a blank or missing sourceId falls
  // back to sessionId. getString throws JSONException if sessionId is also missing.
  readArchive(store, scope, status, records, text, cursor, payload.optString("sourceId").ifBlank { payload.getString("sessionId") })
}

@Composable
private fun EntriesText(payload: JSONObject) {
  // toString(2) pretty-prints with two-space indentation. A payload without an entries array
  // renders as empty text.
  Text(payload.optJSONArray("entries")?.toString(2) ?: "", style = MaterialTheme.typography.bodySmall)
}

private fun loadNextPage(
  payload: JSONObject,
  status: MutableState<String>,
  store: PiStore,
  scope: CoroutineScope,
  records: MutableState<JSONObject?>,
  text: MutableState<String>,
  cursor: MutableState<String>,
) {
  // getString throws JSONException when the page carries no nextCursor.
  readArchive(store, scope, status, records, text, cursor, status.value, payload.getString("nextCursor"))
}

private fun selectModel(
  store: PiStore,
  model: JSONObject,
  text: MutableState<String>,
) {
  // getString throws JSONException if the model lacks provider or id.
  store.perform("config", JSONObject().put("configuration", JSONObject().put("kind", "model").put("provider", model.getString("provider")).put("modelId", model.getString("id"))))
  text.value = ""
}

@Composable
private fun RowScope.ModelLabel(model: JSONObject) { Text(model.optString("provider") + " · " + model.optString("name", model.optString("id"))) }

private fun setThinkingLevel(
  store: PiStore,
  level: String,
  text: MutableState<String>,
) {
  store.perform("config", JSONObject().put("configuration", JSONObject().put("kind", "thinking").put("level", level)))
  text.value = ""
}

@Composable
private fun RowScope.ThinkingLabel(level: String) { Text("Thinking · $level") }

@Composable
private fun ClearStatusButton(
  text: MutableState<String>,
  store: PiStore,
  scopeId: String,
) {
  // Keyed on text so the lambda keeps the same identity across recompositions.
  val clear = remember(text) { {
    text.value = ""
  } }
  TextButton(onClick = scoped(store, scopeId, clear)) { Text("Clear") }
}

// Answers only while the store still holds the request's control scope; the dialog closes either way.
private fun MutableState<JSONObject?>.submitAnswer(
  store: PiStore,
  controlScope: String,
  requestId: String,
  answer: JSONObject,
) {
  if (store.controlScope == controlScope) store.perform("respond", JSONObject().put("controlRequestId", requestId).put("answer", answer))
  value = null
}

private fun MutableState<JSONObject?>.clearDialog() {
  value = null
}

@Composable
private fun DialogTitle(dialog: JSONObject) = Text(dialog.optString("title", "Pi"))

@Composable
private fun DialogContent(
  dialog: JSONObject,
  method: String,
  store: PiStore,
  controlScope: String,
  requestId: String,
  dialogState: MutableState<JSONObject?>,
  inputText: MutableState<String>,
) {
  Column(Modifier.verticalScroll(rememberScrollState())) {
  if (dialog.has("message")) Text(dialog.optString("message"))
  if (method == "confirm") {
    // Keys include requestId so a new request rebuilds the callback instead of answering an old
    // request id.
    val confirm = remember(store, controlScope, requestId, dialogState) { {
      dialogState.submitAnswer(store, controlScope, requestId, JSONObject().put("confirmed", true))
    } }
    TextButton(onClick = scoped(store, controlScope, confirm)) { Text("Confirm") }
    val cancel = remember(store, controlScope, requestId, dialogState) { {
      cancelResponse(store, controlScope, requestId, dialogState)
    } }
    TextButton(onClick = scoped(store, controlScope, cancel)) { Text("Cancel") }
  } else if (method == "select") {
    // A select dialog without an options array shows no buttons.
    dialog.optJSONArray("options")?.let { options -> repeat(options.length()) { index ->
      val option = options.getString(index)
      val select = remember(option, store, controlScope, requestId, dialogState) { {
        selectOption(option, store, controlScope, requestId, dialogState)
      } }
      TextButton(onClick = scoped(store, controlScope, select)) { OptionLabel(option) }
    } }
  } else Unit.run {
    val value = inputText.value
    val singleLine = method != "editor"
    val inputChanged = remember(inputText) { { nextValue: String -> onInputChanged(inputText, nextValue) } }
    OutlinedTextField(value = value, onValueChange = inputChanged, label = { InputLabel(dialog) }, singleLine = singleLine)
  }
  }
}
