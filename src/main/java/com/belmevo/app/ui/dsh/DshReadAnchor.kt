/*
 * Holds a key and a scroll offset as one immutable value.
 */
package com.belmevo.app.ui.dsh

data class DshReadAnchor(val key: String, val scrollOffset: Int)
