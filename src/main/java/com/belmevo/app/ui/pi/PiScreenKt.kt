package com.belmevo.app.ui.pi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.belmevo.app.ui.components.AgentComputerMenu
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Scrollable content of the pi screen: the sessions list, the archive view and the
// configuration section, with the button actions they use.
@Composable
private fun PiScreenContent(
  tabState: MutableState<String>,
  store: PiStore,
  pc: String,
  stateValue: State<PiState>,
  scope: CoroutineScope,
  disconnected: MutableState<Boolean>,
  archiveTarget: MutableState<JSONObject?>,
  archiveMissing: MutableState<Boolean>,
) {
  Column(Modifier.verticalScroll(rememberScrollState())) {
    when (selectedTab(tabState)) {
      "sessions" -> {
        AgentComputerMenu()
        // The model picker stays disabled until the state allows actions.
        TextButton(onClick = scoped(store, pc) { tabState.value = "config" }, enabled = stateValue.value.canAct) {
          Text(copy("模型", "Model"))
        }
        if (stateValue.value.sessions.isEmpty()) {
          Text(copy("这台电脑还没有会话", "No conversations on this computer yet"))
        }
        stateValue.value.sessions.forEach { item ->
          Text(item.optString("title").ifBlank { item.optString("cwd") })
          if (item.optBoolean("readOnly")) {
            Text(copy("新会话 ID 和文件，原历史只读。", "New session ID and file. Original history stays read-only."))
          }
          Row(horizontalArrangement = Arrangement.Start) {
            TextButton(onClick = scoped(store, pc) {
              // The read-only flag is passed through so that opening continues in a new branch
              // instead of the original history.
              store.open(item, item.optString("cwd"), item.optBoolean("readOnly"))
              // An empty tab matches no branch of the `when`, so after opening a session this
              // column draws nothing.
              tabState.value = ""
            }) {
              Text(
                if (item.optBoolean("readOnly")) {
                  copy("新分支接续", "Continue in new branch")
                } else {
                  copy("打开", "Open")
                },
              )
            }
            TextButton(onClick = scoped(store, pc) {
              continueSession(item, store, scope, disconnected, archiveTarget, tabState, archiveMissing)
            }) {
              Text(copy("继续输入", "Continue typing"))
            }
          }
        }
      }
      "archive" -> archiveTarget.value?.let { item ->
        SelectionContainer { ArchivedContent(item) }
        // `isNull` is true both for a missing key and for JSON null, so the button shows only
        // while a real `nextCursor` remains.
        if (!item.isNull("nextCursor")) TextButton(onClick = scoped(store, pc) { loadMoreArchive(item, disconnected, store, scope, archiveTarget, tabState, archiveMissing) }) { Text(copy("加载更早消息", "Load earlier messages")) }
      }
      "config" -> {
        Text(copy("模型认证在电脑上配置", "Configure model authentication on the computer"))
        stateValue.value.models.forEach { model ->
          TextButton(onClick = scoped(store, pc) { selectModel(store, model, tabState) }) {
            Text(modelLabel(model))
          }
        }
        // These levels are listed in this fixed order, whatever the models offer.
        listOf("off", "minimal", "low", "medium", "high", "xhigh").forEach { level ->
          TextButton(onClick = scoped(store, pc) { setThinkingLevel(store, level, tabState) }) {
            Text(thinkingLevelLabel(level))
          }
        }
      }
    }
  }
}
