/*
 * A sealed set of three cases where only Row carries data, a string id, so a `when` over them can
 * be exhaustive.
 */
package com.belmevo.app.ui.cc

internal sealed interface CCReadingOwner {
    data object BeforeWindow : CCReadingOwner
    data class Row(val id: String) : CCReadingOwner
    data object NoQuestion : CCReadingOwner
}
