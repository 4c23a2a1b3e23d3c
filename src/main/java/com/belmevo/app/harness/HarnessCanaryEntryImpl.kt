package com.belmevo.app.harness

import androidx.compose.runtime.Composable
import com.belmevo.app.data.remote.SupabaseAuth

/** No-op harness entry points. */
object HarnessCanaryEntryImpl {
  @Composable
  fun FullSurface(auth: SupabaseAuth, onNavigateToHome: () -> Unit, onNavigateToSettings: () -> Unit): Boolean {
    // Touches every parameter so each is used; nothing is read or stored.
    Triple(auth, onNavigateToHome, onNavigateToSettings)
    // Reported as unhandled so the caller falls back to its own Home/Settings composables.
    return false
  }

  @Composable
  fun ProfileButton(auth: SupabaseAuth, visible: Boolean) {
    auth to visible
  }

  suspend fun registerPush(auth: SupabaseAuth, token: String?) {
    auth to token
  }

  /**
   * Always false, so no push route is ever consumed here.
   */
  fun consumePushRoute(route: String?): Boolean = false
}
