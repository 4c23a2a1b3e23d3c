/*
 * Constructs CodexSessionListSync for Dagger from a QuanemexCloudAPI and a
 * CodexDesktopPresenceStore. get() resolves both providers and calls newInstance, which passes
 * them to the constructor. create() is the public way to build the factory because its constructor
 * is private.
 */
package com.belmevo.app.ui.codex;

import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CodexSessionListSync_Factory implements Factory<CodexSessionListSync> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<CodexDesktopPresenceStore> desktopPresenceProvider;

  private CodexSessionListSync_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<CodexDesktopPresenceStore> desktopPresenceProvider) {
    this.apiProvider = apiProvider;
    this.desktopPresenceProvider = desktopPresenceProvider;
  }

  @Override
  public CodexSessionListSync get() {
    // The API provider is asked before the presence store provider, and a new sync object is built
    // on every call.
    return newInstance(apiProvider.get(), desktopPresenceProvider.get());
  }

  public static CodexSessionListSync_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<CodexDesktopPresenceStore> desktopPresenceProvider) {
    return new CodexSessionListSync_Factory(apiProvider, desktopPresenceProvider);
  }

  public static CodexSessionListSync newInstance(QuanemexCloudAPI api,
      CodexDesktopPresenceStore desktopPresence) {
    return new CodexSessionListSync(api, desktopPresence);
  }
}
