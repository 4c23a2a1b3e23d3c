/*
 * Picks a work computer automatically, and builds the per-engine work contexts for one account on
 * one computer. It starts from saved contexts that match both ids, then overwrites them with
 * bridges from the catalog group for that computer.
 */
package com.belmevo.app.data.model

object WorkComputerPolicy {
  /**
   * Keeps an explicit choice; otherwise takes the id only when exactly one computer exists, else
   * null.
   */
  fun automaticChoice(selected: String?, computerIds: Set<String>): String? =
    selected ?: computerIds.singleOrNull()

  fun resolve(
    account: String,
    computer: String,
    saved: Map<String, AgentWorkContext>,
    catalog: List<AgentBridgeCatalogRow>,
    names: Map<String, String>,
  ): Map<String, AgentWorkContext> =
    buildMap {
      putAll(saved.filterValues { it.accountId == account && it.workDeviceId == computer })
      val bridges = AgentWorkDevice.group(catalog).firstOrNull { it.id == computer }?.bridges.orEmpty()
      val engines = listOf("cc", "codex", "cursor", "dsh")
      for (engine in engines) {
        val candidates = bridges.filter { it.engine == engine }
        // Prefers the single online bridge, then the bridge already saved for this engine, then
        // the only candidate. Two online bridges fail the first test. With no pick, any saved
        // entry stays.
        val selected = candidates.filter { it.state == "online" }.singleOrNull()
          ?: candidates.firstOrNull { it.bridgeId == this[engine]?.bridgeId }
          ?: candidates.singleOrNull()
          ?: continue
        this[engine] = AgentWorkContext(
          accountId = account,
          workDeviceId = computer,
          bridgeId = selected.bridgeId,
          engine = engine,
          workDeviceName = names[computer] ?: selected.machineName,
        )
      }
    }
}
