package com.belmevo.app.ui.components

/**
 * Pure visibility policy for the connection-mode picker and the data that
 * drives it.
 */
object ConnectionModeVisibilityPolicy {

    /**
     * Capability detail codes that mean the capability does not exist on the
     * current account: either no instance exists, or there is no bot.
     */
    val notActivatedDetails = setOf("no_instance", "no_bot")

    /**
     * Whether an optional WS mode is visible in the picker: once it has been
     * activated, while an unbind is pending, or when it is locally known.
     */
    fun showsOptionalWSMode(
        activated: Boolean,
        pendingUnbind: Boolean,
        locallyKnown: Boolean = false,
    ): Boolean =
        activated || pendingUnbind || locallyKnown

    /**
     * `computer` is never listed as a connection mode of its own.
     */
    fun showsAsConnectionMode(id: String): Boolean =
        id != "computer"

    /**
     * The Home display `computer` is selected/recorded as the `cloud`
     * connection mode.
     */
    fun selectedConnectionMode(homeDisplay: String): String =
        if (homeDisplay == "computer") "cloud" else homeDisplay

    /**
     * Cached mode ids extended with the modes ("relay", "hermes") that the
     * locally held credential state already shows.
     */
    fun seedLocalEvidence(
        cached: Set<String>,
        credentialInstanceType: String?,
        lastConnectionMode: String?,
        selectedRelaySubdomain: String?,
    ): Set<String> {
        // Copies the input so the caller's set is never mutated. Cached modes are only ever added
        // to, never dropped.
        val seeded = cached.toMutableSet()
        // Only these two modes are checked, because isLocallyKnown is false for every other key.
        for (mode in listOf("relay", "hermes")) {
            if (isLocallyKnown(mode, credentialInstanceType, lastConnectionMode, selectedRelaySubdomain)) {
                seeded.add(mode)
            }
        }
        return seeded
    }

    /**
     * Whether the given mode is known from locally held fields only:
     * Relay when the credential's instance type is `relay`, the last
     * connection mode is `myopenclaw`, or a relay subdomain is selected;
     * Hermes when the instance type is `hermes` or the last connection mode
     * is `myhermes`. Any other mode is never locally known.
     */
    fun isLocallyKnown(
        statusKey: String,
        credentialInstanceType: String?,
        lastConnectionMode: String?,
        selectedRelaySubdomain: String?,
    ): Boolean = when (statusKey) {
        "relay" -> credentialInstanceType == "relay" ||
            lastConnectionMode == "myopenclaw" ||
            !selectedRelaySubdomain.isNullOrEmpty()
        "hermes" -> credentialInstanceType == "hermes" ||
            lastConnectionMode == "myhermes"
        else -> false
    }

    /** One capability mode as reported by the server for the current account. */
    data class ServerModeFact(
        val detail: String?,
        val available: Boolean,
        val instanceCount: Int,
    )

    /**
     * A server is "activated" for a mode when an instance exists, the
     * capability is available, or it reports a non-empty detail code that is
     * not one of [notActivatedDetails].
     */
    fun isServerActivated(fact: ServerModeFact): Boolean {
        /**
         * Any one signal is enough. With count 0, not available and detail "no_bot" the result is
         * false; detail "other" gives true.
         */
        if (fact.instanceCount > 0) return true
        if (fact.available) return true
        val detail = fact.detail
        /**
         * A null or empty detail counts as not activated.
         */
        return !detail.isNullOrEmpty() && detail !in notActivatedDetails
    }

    /**
     * Merge reported facts into the previous activation set.
     *
     * - An activated mode is added.
     * - A mode reported explicitly non-activated ([notActivatedDetails]) is
     *   removed.
     * - A mode whose fact is otherwise not activated is left untouched.
     *
     * Modes absent from [incoming] keep their previous state.
     */
    fun mergeActivatedModes(
        previous: Set<String>,
        incoming: Map<String, ServerModeFact>,
    ): Set<String> {
        // Copies the input. An empty incoming map returns the same modes as previous.
        val activated = previous.toMutableSet()
        for ((mode, fact) in incoming) {
            when {
                // Activation is checked first, so instanceCount 1 with detail "no_bot" still adds
                // the mode.
                isServerActivated(fact) -> activated.add(mode)
                // A null or unknown detail leaves the mode as it was. Example: previous {relay}
                // and relay reported "no_instance" gives {}.
                fact.detail in notActivatedDetails -> activated.remove(mode)
            }
        }
        return activated
    }
}
