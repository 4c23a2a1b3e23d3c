package com.belmevo.app.ui.chat

/** Groups consecutive user rows of the same message into one prompt, previewing the first non-blank text. */
object ManagedAgentPromptLocator {
    fun prompts(rows: List<ManagedAgentPromptRow>): List<QuanemexStickyPrompt> {
        val output = mutableListOf<QuanemexStickyPrompt>()
        var index = 0
        while (index < rows.size) {
            if (!rows[index].user) {
                index++
                continue
            }
            val message = rows[index].message
            var afterRequest = index
            // A run ends at the first non-user row or a change of message, so a later row of the
            // same message starts a new prompt.
            while (afterRequest < rows.size &&
                rows[afterRequest].user &&
                rows[afterRequest].message == message
            ) afterRequest++
            val text = rows.subList(index, afterRequest).firstOrNull { it.text.isNotBlank() }?.text.orEmpty()
            // The key comes from the run's first row, and the text is empty when every row is
            // blank.
            output += QuanemexStickyPrompt(rows[index].key, QuanemexStickyPromptPolicy.preview(text))
            index = afterRequest
        }
        return output
    }
}
