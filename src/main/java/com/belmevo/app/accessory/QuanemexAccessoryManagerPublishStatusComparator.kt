/*
 * Orders status snapshots by ascending source slot, so snapshots from lower slots come first.
 */
package com.belmevo.app.accessory

private class QuanemexAccessoryManagerPublishStatusComparator : Comparator<AccessoryStatusSnapshot> {
    override fun compare(a: AccessoryStatusSnapshot, b: AccessoryStatusSnapshot): Int {
        return compareValues(a.source.slot, b.source.slot)
    }
}
