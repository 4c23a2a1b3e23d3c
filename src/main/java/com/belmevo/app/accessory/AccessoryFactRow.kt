/*
 * One fact row: id, label, optional value, kind, optional action.
 */
package com.belmevo.app.accessory

data class AccessoryFactRow(
    val id: String,
    val label: String,
    val value: String?,
    val kind: AccessoryFactKind,
    val action: AccessoryFactAction? = null
)
