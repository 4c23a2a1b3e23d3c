/*
 * Asks for older history while the finite content height is under ten viewports, the viewport is
 * taller than one and older rows exist.
 */
package com.belmevo.app.ui.chat

object HistoryFillPolicy { const val screens = 10; const val prefetchScreens = 0
    fun needsMore(height: Double, viewport: Double, hasOlder: Boolean) = height.isFinite() && viewport.isFinite() && viewport > 1.0 && hasOlder && height < screens * viewport
}
