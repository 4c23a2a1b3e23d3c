/*
 * Orders discovered accessories by descending RSSI, strongest signal first, because b is compared
 * before a.
 */
package com.belmevo.app.accessory

private class QuanemexAccessoryManagerScanComparator : Comparator<DiscoveredAccessory> {
    override fun compare(a: DiscoveredAccessory, b: DiscoveredAccessory): Int {
        return compareValues(b.rssi, a.rssi)
    }
}
