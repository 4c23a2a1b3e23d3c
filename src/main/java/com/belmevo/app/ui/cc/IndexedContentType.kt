/*
 * Turns a per-block content-type function into an index-based lookup over this list.
 */
package com.belmevo.app.ui.cc

private fun List<CCBlock>.contentTypeAt(
    contentType: (CCBlock) -> Any?,
): (Int) -> Any? = { index -> contentType(this[index]) }
