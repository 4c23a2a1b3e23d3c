/*
 * Adapts the view model's mergeReview into a callback that takes the review to merge.
 */
package com.belmevo.app.ui.cursor

internal class MergeReview(
    private val viewModel: CursorConnectionViewModel
) : (CursorReview) -> Unit {
    override operator fun invoke(review: CursorReview) {
        viewModel.mergeReview(review)
    }
}
