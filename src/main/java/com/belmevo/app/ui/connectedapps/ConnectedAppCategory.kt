/*
 * Category label with English and Chinese names, where title picks one by flag.
 */
package com.belmevo.app.ui.connectedapps

data class ConnectedAppCategory(
  val id: String,
  val name: String,
  val nameZh: String,
  val overflow: Boolean = false,
) {
  fun title(zh: Boolean): String = if (zh) nameZh else name
}
