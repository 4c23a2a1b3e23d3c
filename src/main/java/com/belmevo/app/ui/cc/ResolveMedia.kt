package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCMedia

/** Resolves transcript media through the view model. */
internal suspend fun resolveMedia(viewModel: CCSessionViewModel, media: CCMedia, andFullscreen: Boolean) =
    viewModel.resolveTranscriptMedia(media, andFullscreen)
