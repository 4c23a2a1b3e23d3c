/*
 * Compares two offline entries by their startUnix values alone.
 */
package com.belmevo.app.ring

import com.belmevo.app.ring.RingManager.Offline

private fun compareValues(a: Offline, b: Offline): Int = compareValues(a.startUnix, b.startUnix)
