package com.belmevo.app.ui.cursor

/**
 * Owns cadence and page replacement for the Cursor list.
 */
internal object CursorSidebarSyncPolicy {
  /**
   * Status heartbeat interval of 30 seconds; heartbeats never refetch the list.
   */
  const val STATUS_HEARTBEAT_MS = 30_000L

  internal enum class ListFetchReason {
    ENTER,
    PULL_TO_REFRESH,
    MUTATE,
    CREATE,
    HEARTBEAT,
  }

  internal data class Identity(
    val sessionId: String,
    val title: String,
    val pinned: Boolean,
    val archived: Boolean,
    val repositoryKey: String,
    val snapshotPosition: Int?,
    val surface: String,
  )

  /**
   * Every reason except the status heartbeat fetches the list.
   */
  fun shouldFetchList(reason: ListFetchReason): Boolean =
    reason != ListFetchReason.HEARTBEAT

  /**
   * Replace the sessions only when the lists differ structurally.
   */
  fun <T> shouldReplaceSessions(current: List<T>, next: List<T>): Boolean =
    current != next

  /**
   * Data class equality, so any changed field or a reorder counts as changed.
   */
  fun identitiesChanged(current: List<Identity>, next: List<Identity>): Boolean =
    current != next

  fun identity(session: CursorSession) = Identity(
    sessionId = session.id,
    title = session.title,
    pinned = session.pinned,
    archived = session.archived,
    repositoryKey = session.repositoryKey,
    snapshotPosition = session.snapshotPosition,
    surface = session.sidebarSurface,
  )

  /**
   * Reconcile a freshly fetched page with the locally known sessions. Keep the
   * current order for sessions the page still reports, taking their fresh
   * versions, then append sessions the page newly reports. Sessions missing
   * from the page are dropped.
   */
  fun <T> mergeIncremental(
    current: List<T>,
    next: List<T>,
    id: (T) -> String,
  ): List<T> {
    // Duplicate ids in the page collapse to their last entry. Example: current [a, b, c] and page
    // [c, d, a] merge to [a, c, d].
    val latestById = next.associateBy(id)
    val knownIds = mutableSetOf<String>()
    val merged = mutableListOf<T>()
    for (session in current) {
      val key = id(session)
      val latest = latestById[key] ?: continue
      // Records ids already placed, so the second pass appends only ids new to the current list.
      knownIds += key
      merged += latest
    }
    for (session in next) {
      // add is false for ids placed above or repeated in the page, so each id appears once, at its
      // first page position.
      if (knownIds.add(id(session))) merged += latestById.getValue(id(session))
    }
    return merged
  }

  /** Live polling of the list is disabled. */
  fun shouldLivePollList(): Boolean = false
}
