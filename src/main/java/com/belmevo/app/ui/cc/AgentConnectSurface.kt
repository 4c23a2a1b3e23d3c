/*
 * Lists the four connection surfaces the Agent page can show.
 */
package com.belmevo.app.ui.cc

internal enum class AgentConnectSurface { LOADING, INSTALL, UNREACHABLE, CONTENT }
