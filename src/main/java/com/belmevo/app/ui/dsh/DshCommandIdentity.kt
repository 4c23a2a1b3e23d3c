/*
 * Command target identity; matches needs every field, generation included, to be equal.
 */
package com.belmevo.app.ui.dsh

data class DshCommandIdentity(
  val account: String,
  val device: String,
  val ownerEpoch: String,
  val session: String,
  val generation: Long,
) {
  fun matches(current: DshCommandIdentity): Boolean = this == current
}
