/*
 * A parsed link's label and URL, plus the index where its match ends.
 */
package com.belmevo.app.ui.cc

internal data class ParsedLink(val label: String, val url: String, val end: Int)
