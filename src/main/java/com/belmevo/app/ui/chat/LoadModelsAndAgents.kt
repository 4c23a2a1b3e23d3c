package com.belmevo.app.ui.chat

/**
 * Fetch the models and agents lists.
 */
internal fun loadModelsAndAgents(viewModel: ChatViewModel) {
    // Called from non-suspending code, so this function does not wait on any asynchronous work.
    viewModel.fetchModelsAndAgents()
}
