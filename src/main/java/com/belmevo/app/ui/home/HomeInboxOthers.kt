/*
 * Shares one fixed limit, fifteen, for the home agent session window.
 */
package com.belmevo.app.ui.home

const val HOME_AGENT_SESSION_WINDOW_LIMIT = 15
