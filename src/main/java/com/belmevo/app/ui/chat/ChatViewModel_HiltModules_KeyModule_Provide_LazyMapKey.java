/*
 * Holds ChatViewModel's class name as the string key for its key-set map entry.
 */
package com.belmevo.app.ui.chat;

public final class ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {

  static ChatViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.chat.ChatViewModel";
}
