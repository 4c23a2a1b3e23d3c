/*
 * Turns a per-block key function into an index-based key lookup over this list.
 */
package com.belmevo.app.ui.cc

private fun List<CCBlock>.itemKeyAt(key: (CCBlock) -> Any): (Int) -> Any = { index -> key(this[index]) }
