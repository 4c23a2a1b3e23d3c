/*
 * The two reasons sending can be blocked, each mapped to a fixed Chinese or English line chosen by
 * isZh.
 */
package com.belmevo.app.ui.cursor

enum class CursorCliBlock {
  SIGNED_OUT,
  RECOVERING;

  fun line(isZh: Boolean): String =
    when (this) {
      SIGNED_OUT -> if (isZh) {
        "这台电脑上的 Cursor 未登录。在电脑上登录 Cursor 后即可发送。"
      } else {
        "Cursor is signed out on this computer. Sign in to Cursor there to send."
      }

      RECOVERING -> if (isZh) {
        "电脑上的 Cursor 正在恢复，恢复后即可发送。"
      } else {
        "Cursor on this computer is recovering. You can send once it's back."
      }
    }
}
