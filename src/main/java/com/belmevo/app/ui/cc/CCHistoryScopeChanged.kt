/*
 * Signals that history work was cancelled because its scope changed.
 */
package com.belmevo.app.ui.cc

import java.util.concurrent.CancellationException

class CCHistoryScopeChanged :
    CancellationException("cc_history_scope_changed")
