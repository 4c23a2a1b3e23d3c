/*
 * The statuses that AgentImageFramePolicy.status can give an agent image.
 */
package com.belmevo.app.ui.chat

enum class AgentImageStatus { Pending, Loading, Failed, Expired }
