/*
 * Wraps the view model's image retry as a function value that takes the image string.
 */
package com.belmevo.app.ui.cc

internal class RetryImageAction(
    private val viewModel: CCSessionViewModel,
) : (String) -> Unit {
    override fun invoke(image: String) {
        viewModel.retryImage(image)
    }
}
