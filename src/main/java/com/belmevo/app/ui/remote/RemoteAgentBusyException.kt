/*
 * An exception whose message is the fixed code "agent_resolution_busy" and which carries no other
 * data.
 */
package com.belmevo.app.ui.remote

internal class RemoteAgentBusyException : Exception("agent_resolution_busy")
