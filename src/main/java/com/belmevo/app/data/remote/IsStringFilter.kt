/*
 * Predicate that returns true only for String values, so null and all other types give false.
 */
package com.belmevo.app.data.remote

object IsStringFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is String
}
