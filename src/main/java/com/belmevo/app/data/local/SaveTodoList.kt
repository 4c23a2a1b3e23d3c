package com.belmevo.app.data.local

import com.belmevo.app.data.model.CCTodoList
import java.io.File

// ===================== JSON =====================

private fun saveTodoList(list: CCTodoList?, file: File) {
    // Any delete or write failure is swallowed here.
    runCatching {
        if (list == null) file.delete()
        else AgentTranscriptCache.writeTextAtomically(file, list.toJson().toString())
    }
}
