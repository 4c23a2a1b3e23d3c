/*
 * Assembles RemoteHostListViewModel from five dependencies: the account store, the cover
 * repository, the room link, the connection history store and the remote control API. The create
 * method captures the five providers. Then get resolves them in that same order and hands the
 * results to newInstance, which calls the view model constructor. No provider is queried before
 * get, so a dependency that fails to build shows up only at that point.
 */
package com.belmevo.app.ui.remote;

import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RemoteHostListViewModel_Factory implements Factory<RemoteHostListViewModel> {
  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<RemoteHostCoverRepository> coversProvider;

  private final Provider<RemoteRoomLink> roomLinkProvider;

  private final Provider<RemoteConnectionHistoryStore> historyProvider;

  private final Provider<RemoteControlApi> remoteApiProvider;

  private RemoteHostListViewModel_Factory(Provider<AccountSubscriptionStore> accountsProvider,
      Provider<RemoteHostCoverRepository> coversProvider,
      Provider<RemoteRoomLink> roomLinkProvider,
      Provider<RemoteConnectionHistoryStore> historyProvider,
      Provider<RemoteControlApi> remoteApiProvider) {
    this.accountsProvider = accountsProvider;
    this.coversProvider = coversProvider;
    this.roomLinkProvider = roomLinkProvider;
    this.historyProvider = historyProvider;
    this.remoteApiProvider = remoteApiProvider;
  }

  /**
   * Each call resolves all five providers again and returns a new view model instance rather than
   * a cached one. Java evaluates the arguments left to right, so the account store is requested
   * first and the remote control API last.
   */
  @Override
  public RemoteHostListViewModel get() {
    return newInstance(accountsProvider.get(), coversProvider.get(), roomLinkProvider.get(), historyProvider.get(), remoteApiProvider.get());
  }

  public static RemoteHostListViewModel_Factory create(
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<RemoteHostCoverRepository> coversProvider,
      Provider<RemoteRoomLink> roomLinkProvider,
      Provider<RemoteConnectionHistoryStore> historyProvider,
      Provider<RemoteControlApi> remoteApiProvider) {
    return new RemoteHostListViewModel_Factory(accountsProvider, coversProvider, roomLinkProvider, historyProvider, remoteApiProvider);
  }

  public static RemoteHostListViewModel newInstance(AccountSubscriptionStore accounts,
      RemoteHostCoverRepository covers, RemoteRoomLink roomLink, RemoteConnectionHistoryStore history,
      RemoteControlApi remoteApi) {
    return new RemoteHostListViewModel(accounts, covers, roomLink, history, remoteApi);
  }
}
