/*
 * Passes the scale string to ChatTextScale.apply and returns its result.
 */
package com.belmevo.app

import com.belmevo.app.ui.chat.ChatTextScale

internal fun applyChatTextScale(scale: String) = ChatTextScale.apply(scale)
