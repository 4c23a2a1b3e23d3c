/*
 * Wraps a CodexSessionViewModel as a plain (CCFrame) -> Unit function that forwards each frame to
 * applyFrame.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCFrame

internal class CodexSessionViewModelApplyFrameFunction(
    private val viewModel: CodexSessionViewModel,
) : (CCFrame) -> Unit {
    override fun invoke(frame: CCFrame) {
        viewModel.applyFrame(frame)
    }
}
