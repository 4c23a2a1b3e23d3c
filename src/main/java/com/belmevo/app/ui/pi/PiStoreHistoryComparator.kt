/*
 * Orders JSON history entries by "seq", and optLong treats a missing seq as 0.
 */
package com.belmevo.app.ui.pi

import org.json.JSONObject

private fun historyComparator() = Comparator<JSONObject> { left, right ->
    compareValues(left.optLong("seq"), right.optLong("seq"))
}
