/*
 * Value record of one keyed fact with a display label and value.
 */
package com.belmevo.app.accessory

data class AccessoryVendorFact(
    val key: String,
    val label: String,
    val value: String,
)
