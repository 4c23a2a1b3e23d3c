/*
 * Tracks one active epoch per target and remembers each replaced epoch, so frames carrying any
 * retired epoch are refused from then on.
 */
package com.belmevo.app.ui.cursor

/**
 * Rejects late frames from a cache epoch abandoned for the same stable target.
 */
class CursorStreamEpochPolicy {
  private val active = mutableMapOf<String, String>()
  private val retired = mutableMapOf<String, MutableSet<String>>()

  fun current(target: String): String? = active[target]

  fun clear() {
    active.clear()
    retired.clear()
  }

  fun accepts(target: String, epoch: String?): Boolean {
    // A frame without an epoch passes only while the target has no active epoch.
    if (epoch == null) return active[target] == null
    if (epoch in retired[target].orEmpty()) return false
    val previous = active.put(target, epoch)
    if (previous != null && previous != epoch) {
      retired.getOrPut(target) { mutableSetOf() }.add(previous)
    }
    return true
  }
}
