/*
 * Holds ChatViewModel's class name as the string key for the map entry, so the class need not be
 * loaded.
 */
package com.belmevo.app.ui.chat;

public final class ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {

  static ChatViewModel keepFieldType;

  public static String lazyClassKeyName = "com.belmevo.app.ui.chat.ChatViewModel";
}
