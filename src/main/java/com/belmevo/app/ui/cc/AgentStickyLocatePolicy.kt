package com.belmevo.app.ui.cc

/** Indicator placement rules for chat transcripts.
 *
 * [readingUserId] is the newest user message that has passed the midpoint.
 * When none has and the local window has no older page, the oldest user
 * message is the target.
 *
 * - [pinnedUserId]: a user message above the viewport's vertical middle.
 * - [displayPinnedUserId]: pinned id, falling back to the newest message.
 * - [stableBarUserId]: reading id if still present, else the oldest message.
 * - [tapTargetId]: raw pin advanced to the prior outline entry.
 */
object AgentStickyLocatePolicy {
  fun readingUserId(
    userIdsOldestFirst: List<String>,
    passedMidpoint: Set<String>,
    hasOlder: Boolean,
  ): String? {
    userIdsOldestFirst.lastOrNull { it in passedMidpoint }?.let { return it }
    // With older pages unloaded, the oldest loaded prompt is not the real first turn, so no
    // target.
    return if (hasOlder) null else userIdsOldestFirst.firstOrNull()
  }

  fun pinnedUserId(
    userIdsOldestFirst: List<String>,
    aboveMidpoint: Map<String, Boolean>,
  ): String? {
    // An empty map means nothing has been measured yet, so nothing is pinned.
    if (userIdsOldestFirst.isEmpty() || aboveMidpoint.isEmpty()) return null
    userIdsOldestFirst.lastOrNull { aboveMidpoint[it] == true }?.let { return it }

    // No measured prompt is above the midpoint: take the one before the
    // newest measured prompt instead of collapsing to the oldest turn.
    val nextBelowMidpoint =
      userIdsOldestFirst.lastOrNull { aboveMidpoint[it] != null } ?: return null
    // Example: ids [a, b, c] with only c measured and below the midpoint gives b.
    val nextBelowIndex = userIdsOldestFirst.indexOf(nextBelowMidpoint)
    return if (nextBelowIndex > 0) {
      userIdsOldestFirst[nextBelowIndex - 1]
    } else {
      nextBelowMidpoint
    }
  }

  fun displayPinnedUserId(
    userIdsOldestFirst: List<String>,
    aboveMidpoint: Map<String, Boolean>,
  ): String? =
    pinnedUserId(userIdsOldestFirst, aboveMidpoint)
      ?: userIdsOldestFirst.lastOrNull()

  fun stableBarUserId(
    readingUserId: String?,
    userIdsOldestFirst: List<String>,
  ): String? =
    readingUserId?.takeIf { it in userIdsOldestFirst }
      ?: userIdsOldestFirst.firstOrNull()

  fun tapTargetId(
    pinnedId: String?,
    userIdsOldestFirst: List<String>,
  ): String? {
    // A missing or unknown pin becomes -1 and falls back to the newest prompt.
    val index = pinnedId?.let { userIdsOldestFirst.indexOf(it) } ?: -1
    return when {
      index < 0 -> userIdsOldestFirst.lastOrNull()
      // Example: pin c in [a, b, c] taps to b; pin a stays a.
      index > 0 -> userIdsOldestFirst[index - 1]
      else -> pinnedId
    }
  }
}
