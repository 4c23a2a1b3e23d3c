/*
 * Thrown to signal that the connected Cloud cannot report CC presence.
 */
package com.belmevo.app.ui.cc

class CcPresenceUnavailable : Exception("CC presence is unavailable on this Cloud version")
