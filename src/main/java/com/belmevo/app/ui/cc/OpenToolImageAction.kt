/*
 * Wraps the view model's tool-image opener as a function value that takes the image string.
 */
package com.belmevo.app.ui.cc

/** Opens a tool image. */
internal class OpenToolImageAction(
    private val viewModel: CCSessionViewModel,
) : (String) -> Unit {
    override fun invoke(image: String) {
        viewModel.openToolImage(image)
    }
}
