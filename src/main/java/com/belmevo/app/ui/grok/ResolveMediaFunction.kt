/*
 * Wraps the view model's media resolution as a suspend function value, passing the media and fresh
 * flag straight through.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.model.CCMedia

private class ResolveMediaFunction(
    private val viewModel: GrokChatViewModel,
) : suspend (CCMedia, Boolean) -> String? {
    override suspend fun invoke(media: CCMedia, fresh: Boolean): String? =
        viewModel.resolveMedia(media, fresh)
}
