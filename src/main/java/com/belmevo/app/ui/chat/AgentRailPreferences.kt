/*
 * Restores and saves a per-account agent selection through injected string read and write
 * functions, storing the ids as one comma-joined value.
 */
package com.belmevo.app.ui.chat

class AgentRailPreferences(
  private val read: (String) -> String?,
  private val write: (Map<String, String>) -> Unit,
) {
  fun restore(account: String?): List<PreferredMacAgentId> {
    if (account.isNullOrBlank()) return emptyList()
    val key = AgentRailComputerPolicy.selectionKey(account)
    val current = read(key)
    // This is a one-time migration: the first account restored with no stored value takes the old
    // shared selection and is recorded as its owner. Later accounts with nothing stored get an
    // empty selection.
    if (current == null && read(LEGACY_OWNER) == null) {
      val legacy = read("quanemex.preferredMacAgents.selected").orEmpty()
      write(mapOf(LEGACY_OWNER to account, key to legacy))
      return PreferredMacAgentPolicy.selectionFromRaw(legacy.split(","))
    }
    return PreferredMacAgentPolicy.selectionFromRaw(current?.split(",") ?: emptyList())
  }

  fun save(account: String?, selection: List<PreferredMacAgentId>) {
    if (account.isNullOrBlank()) return
    write(mapOf(
      AgentRailComputerPolicy.selectionKey(account) to PreferredMacAgentPolicy.persistedRawValues(selection).joinToString(","),
    ))
  }

  private companion object {
    const val LEGACY_OWNER = "quanemex.agentRail.legacyPreferenceOwner"
  }
}
