/*
 * Turns the message list into one context string through InteractivePlayContext.build.
 */
package com.belmevo.app.ui.home

private suspend fun HomeViewModel.requestInteractiveContext(
    messages: List<InteractivePlayContext.Message>,
): String {
    return InteractivePlayContext.build(messages)
}
