/*
 * Keeps, per signed-in account, which work computer and which per-engine agent contexts are
 * selected, persisting them in shared preferences under "<userId>.computer" and
 * "<userId>.<engine>" keys. A collector on the account flow calls restore on each account change;
 * restore rebuilds the Selection from stored entries and resets the rail roster, computer names
 * and catalog. Computer lists and catalog rows from callers feed resolve, which recomputes the
 * contexts through WorkComputerPolicy. Every public mutator first checks that its account is still
 * the current one. The generation counter in Selection lets readers hold a Ticket and later test
 * with current whether the selection has moved on.
 */
package com.belmevo.app.data.local

import android.content.Context
import com.google.gson.Gson
import com.belmevo.app.data.model.AgentBridgeCatalogRow
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.WorkComputerPolicy
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@Singleton
class AgentWorkDeviceStore @Inject constructor(
  @ApplicationContext context: Context,
  private val accounts: AccountSubscriptionStore,
) {
  /**
   * Snapshot published on state; selected maps engine name to its context, and generation only
   * grows, even across accounts.
   */
  data class Selection(
    val account: SubscriptionAccount,
    val selected: Map<String, AgentWorkContext>,
    val generation: Long,
    /** Account-scoped remembered computer id, when known. */
    val computerId: String? = null,
    /** Display name of the remembered computer. */
    val computerName: String? = null,
  )

  /** A read claim bound to one account and, when scoped refresh, one
   * selection generation. */
  data class Ticket(val account: SubscriptionAccount, val generation: Long)

  private val prefs = context.getSharedPreferences("agent_work_context", Context.MODE_PRIVATE)
  /**
   * Account last rebuilt by restore, which skips a second rebuild for the same account;
   * publishRail stamps the roster with it.
   */
  private var restored: SubscriptionAccount? = null
  private val gson = Gson()
  /**
   * Only these engine names are stored, restored, cleared or accepted by select.
   */
  private val engines = listOf("cc", "codex", "cursor", "dsh", "opencode")
  private val mutable = MutableStateFlow(Selection(accounts.state.value.account, emptyMap(), 0))
  val state = mutable.asStateFlow()

  private val railRosterMutable = MutableStateFlow(AgentRailRoster())
  val railRoster = railRosterMutable.asStateFlow()

  /**
   * Computer id to display name, from the last updateComputers call; cleared on restore.
   */
  private var names = emptyMap<String, String>()
  private var catalog = emptyList<com.belmevo.app.data.model.AgentBridgeCatalogRow>()

  init {
    restore(accounts.state.value.account)
    // Runs on the main thread; the first account is already restored synchronously above, and the
    // restored guard skips its repeat.
    CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
      accounts.state.map { it.account }.distinctUntilChanged().collect { restore(it) }
    }
  }

  @Synchronized
  private fun restore(account: SubscriptionAccount) {
    // Ignores stale accounts and repeats, so callers may call restore before every mutation
    // without losing loaded names or catalog.
    if (account != accounts.state.value.account || restored == account) return
    restored = account
    names = emptyMap()
    catalog = emptyList()
    railRosterMutable.value = AgentRailRoster(
      accountId = account.userId,
      accountGeneration = account.generation,
    )
    // From here, restored is the local engine-to-context map, not the field.
    val restored = engines.mapNotNull { engine -> saved(account, engine)?.let { engine to it } }.toMap()
    val userId = account.userId
    // Falls back to the one device shared by every stored context: contexts on A and A give A,
    // contexts on A and B (or none) give null.
    val computerId = userId?.let { prefs.getString("$it.computer", null) }
      ?: restored.values.map { it.workDeviceId }.distinct().singleOrNull()
    // Persists an inferred id so the next restore reads it directly.
    if (userId != null && computerId != null) {
      prefs.edit().putString("$userId.computer", computerId).apply()
    }
    // Contexts for other devices stay in preferences but are left out of the selection.
    val scoped = restored.filterValues { it.workDeviceId == computerId }
    val generation = mutable.value.generation + 1
    mutable.value = Selection(
      account, scoped, generation,
      computerId = computerId,
      computerName = scoped.values.firstOrNull()?.workDeviceName,
    )
  }

  private fun saved(account: SubscriptionAccount, engine: String): AgentWorkContext? {
    val userId = account.userId ?: return null
    // A missing or unparsable entry yields null instead of throwing.
    return runCatching {
      gson.fromJson(prefs.getString("$userId.$engine", null), AgentWorkContext::class.java)
    }.getOrNull()
      ?.takeIf { it.accountId == userId && it.engine == engine && it.workDeviceId.isNotBlank() && it.bridgeId.isNotBlank() }
  }

  fun context(engine: String): AgentWorkContext? {
    val value = mutable.value
    // Returns null while state still holds a previous account, before the collector has restored
    // the new one.
    return value.takeIf { it.account == accounts.state.value.account }?.selected?.get(engine)
  }

  fun updateComputers(computers: Map<String, String>, account: SubscriptionAccount) {
    synchronized(this) {
      if (account.userId == null || account != accounts.state.value.account) return
      restore(account)
      names = computers
      publishRail(computers = computers, loaded = true)
      // A remembered computer missing from the fresh list is forgotten, so the choice below sees a
      // null id.
      if (mutable.value.computerId != null && mutable.value.computerId !in computers) clearComputer(account)
      val choice = WorkComputerPolicy.automaticChoice(
        mutable.value.computerId,
        computers.keys,
      )
      if (choice != null) selectComputer(choice, account)
      // Runs even with no choice, so a changed names map can refresh contexts and the computer
      // name.
      resolve()
    }
  }

  fun selectComputer(id: String, account: SubscriptionAccount): Boolean {
    synchronized(this) {
    if (id.isBlank() || account.userId == null || account != accounts.state.value.account) return false
    restore(account)
    // Reselecting the current computer keeps its engine contexts untouched.
    if (mutable.value.computerId == id) return true
    prefs.edit().apply {
      putString("${account.userId}.computer", id)
      // Switching computers drops every engine context of the account; resolve below rebuilds them
      // from the catalog.
      engines.forEach { remove("${account.userId}.$it") }
      apply()
    }
    mutable.value = Selection(
      account, emptyMap(), mutable.value.generation + 1,
      computerId = id,
      computerName = names[id],
    )
    resolve()
    return true
    }
  }

  @Synchronized
  fun clearComputer(account: SubscriptionAccount) {
    if (account.userId == null || account != accounts.state.value.account) return
    restore(account)
    prefs.edit().apply {
      remove("${account.userId}.computer")
      engines.forEach { remove("${account.userId}.$it") }
      apply()
    }
    // resolve is not needed here, since it does nothing without a computer id.
    mutable.value = Selection(account, emptyMap(), mutable.value.generation + 1)
  }

  fun updateCatalog(rows: List<com.belmevo.app.data.model.AgentBridgeCatalogRow>, account: SubscriptionAccount) {
    synchronized(this) {
      if (account.userId == null || account != accounts.state.value.account) return
      restore(account)
      catalog = rows
      publishRail(catalog = rows)
      resolve()
    }
  }

  /**
   * Updates only the rail roster; names and the selection stay as they are.
   */
  fun replaceRailComputers(computers: Map<String, String>, account: SubscriptionAccount) {
    synchronized(this) {
      if (account.userId == null || account != accounts.state.value.account) return
      restore(account)
      publishRail(computers = computers, loaded = true)
    }
  }

  private fun publishRail(
    computers: Map<String, String>? = null,
    catalog: List<com.belmevo.app.data.model.AgentBridgeCatalogRow>? = null,
    loaded: Boolean? = null,
  ) {
    val previous = railRosterMutable.value
    railRosterMutable.value = AgentRailRoster(
      accountId = restored?.userId,
      accountGeneration = restored?.generation ?: 0,
      catalogLoaded = catalog != null || previous.catalogLoaded,
      loaded = loaded ?: previous.loaded,
      computers = computers ?: previous.computers,
      catalog = catalog ?: previous.catalog,
    )
  }

  /**
   * Needs both a signed-in user and a selected computer; otherwise the selection is left
   * unchanged.
   */
  private fun resolve() {
    val value = mutable.value
    val userId = value.account.userId ?: return
    val computerId = value.computerId ?: return
    val resolved = WorkComputerPolicy.resolve(
      userId,
      computerId,
      value.selected,
      catalog,
      names,
    )
    // Compares whole maps, so an engine added or dropped counts too: {cc:"x"} against {cc:"x",
    // codex:"y"} bumps the generation.
    val cacheChanged = resolved.mapValues { it.value.cacheNamespace } !=
      value.selected.mapValues { it.value.cacheNamespace }
    // Only entries in the resolved map are written to preferences.
    if (resolved != value.selected) {
      prefs.edit().apply {
        resolved.forEach { (engine, context) -> putString("$userId.$engine", gson.toJson(context)) }
        apply()
      }
    }
    mutable.value = value.copy(
      selected = resolved,
      generation = value.generation + if (cacheChanged) 1 else 0,
      computerName = (names[computerId] ?: resolved.values.firstOrNull()?.workDeviceName ?: value.computerName),
    )
  }

  /** Makes the given context current for its engine if it belongs to the current account. */
  fun select(context: AgentWorkContext): Boolean {
    synchronized(this) {
    val account = accounts.state.value.account
    if (context.accountId != account.userId || context.engine !in engines || context.bridgeId.isBlank()) return false
    // If the context is on another computer, this wipes the other engines, leaving only this one
    // selected.
    if (!selectComputer(context.workDeviceId, account)) return false
    prefs.edit().putString("${context.accountId}.${context.engine}", gson.toJson(context)).apply()
    // Overwrites whatever resolve chose for this engine and always bumps the generation.
    mutable.value = mutable.value.copy(
      selected = mutable.value.selected + (context.engine to context),
      generation = mutable.value.generation + 1,
    )
    return true
    }
  }

  fun ticket() = Ticket(accounts.state.value.account, mutable.value.generation)

  /**
   * With scoped false only the account must match; otherwise any generation bump also invalidates
   * the ticket.
   */
  fun current(ticket: Ticket, scoped: Boolean = true): Boolean =
    ticket.account == accounts.state.value.account &&
      (!scoped || ticket.generation == mutable.value.generation)
}
