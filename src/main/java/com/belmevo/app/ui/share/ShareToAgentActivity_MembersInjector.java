/*
 * Fills ShareToAgentActivity's prefs field from a PreferencesManager provider. injectMembers
 * resolves the provider once per call and hands the value to the static injectPrefs, which assigns
 * the field directly. That direct assignment works only because prefs is visible within this
 * package.
 */
package com.belmevo.app.ui.share;

import com.belmevo.app.data.local.PreferencesManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ShareToAgentActivity_MembersInjector implements MembersInjector<ShareToAgentActivity> {
  private final Provider<PreferencesManager> prefsProvider;

  private ShareToAgentActivity_MembersInjector(Provider<PreferencesManager> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public void injectMembers(ShareToAgentActivity instance) {
    injectPrefs(instance, prefsProvider.get());
  }

  public static MembersInjector<ShareToAgentActivity> create(
      Provider<PreferencesManager> prefsProvider) {
    return new ShareToAgentActivity_MembersInjector(prefsProvider);
  }

  public static void injectPrefs(ShareToAgentActivity instance, PreferencesManager prefs) {
    instance.prefs = prefs;
  }
}
