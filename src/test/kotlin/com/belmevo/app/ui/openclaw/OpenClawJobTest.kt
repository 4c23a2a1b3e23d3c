/*
 * Edits the gateway configuration through OpenClawManagementViewModel against the relay connection
 * that StandInAccount opens. Each edit is asynchronous, so every step waits for its state flow
 * before the next one starts: health first, then a channel, a note, a voice setting and an MCP
 * server. The MCP server is added and then removed.
 */
package com.belmevo.app.ui.openclaw

import com.belmevo.app.service.StandInAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** OC1 against the stand-in gateway: health, a channel, a note, voice and an MCP server. */
@RunWith(RobolectricTestRunner::class)
class OpenClawJobTest {
    private val cloud = StandInAccount()

    @After
    fun tearDown() = cloud.close()

    @Test
    fun theGatewayConfigIsReadAndEdited() {
        // The view model works over the connection returned by connect with the relay turned on.
        val vm = OpenClawManagementViewModel(cloud.connect(relay = true))
        vm.refresh()
        // Waiting for loading to finish as well means later edits start from a loaded state.
        cloud.waitUntil("the gateway") { vm.health.value == "healthy" && !vm.loading.value }
        vm.setChannelEnabled("telegram", true)
        // Enabling the channel is expected to leave exactly one channel, this one, enabled.
        cloud.waitUntil("the channel") { vm.channels.value == listOf(OpenClawChannel("telegram", true)) }
        vm.saveNote("USER.md", "Prefers short answers")
        cloud.waitUntil("the note") { vm.notes.value["USER.md"] == "Prefers short answers" }
        vm.setInterruptible(false)
        cloud.waitUntil("the voice setting") { vm.voice.value["interruptible"] == false }
        // The command and its arguments are kept as separate list items.
        vm.addMcp("files", "npx", listOf("-y", "server-files"))
        cloud.waitUntil("the MCP server") { vm.mcp.value.isNotEmpty() }
        assertEquals(OpenClawMcpServer("files", "npx", listOf("-y", "server-files")), vm.mcp.value.single())
        vm.removeMcp("files")
        // Both conditions are needed so the channel assert below runs after the removal's reload.
        cloud.waitUntil("the MCP server removed") { vm.mcp.value.isEmpty() && !vm.loading.value }
        // Removing the MCP server leaves the channel list as it was.
        assertEquals(listOf("telegram"), vm.channels.value.map { it.name })
    }
}
