/*
 * Lists the two alternative contracts a text send can follow.
 */
package com.belmevo.app.ui.computer

/** 文本发送契约。 */
enum class ComputerSendContract {
    WaitForText,
    AcceptedThenEvents
}
