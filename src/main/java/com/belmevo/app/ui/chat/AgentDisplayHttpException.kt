/*
 * Exception with a fixed message that carries an integer status for a failed agent display
 * request.
 */
package com.belmevo.app.ui.chat

class AgentDisplayHttpException(val status: Int) : Exception("agent_display_request_failed")
