/*
 * Viewport instruction tagged with a revision: jump to an anchor, or to the latest.
 */
package com.belmevo.app.ui.dsh

sealed class DshViewportMove(val revision: Long) {
    class Anchor(revision: Long, val anchor: DshReadAnchor) : DshViewportMove(revision)
    class Latest(revision: Long, val explicit: Boolean = false) : DshViewportMove(revision)
}
