/*
 * Function object that hands link text decoding to the view model's decodeLink.
 */
package com.belmevo.app.ui.computer

private class PaperRowsLinkDecoder(
    private val receiver: ComputerViewModel,
) : Function1<String, ComputerLinkPayload?> {
    override fun invoke(text: String): ComputerLinkPayload? = receiver.decodeLink(text)
}
