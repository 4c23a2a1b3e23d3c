package com.belmevo.app

import com.belmevo.app.service.PushReadEvidence
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import sun.misc.Unsafe

/**
 * Robolectric runs every test of this JVM in one sandbox, where the push read-through's queue (one in
 * PushReadEvidence for the process) outlives a test, and so does each earlier test's push visibility reporter
 * that collects it: the one that has waited longest takes each read, and drops it as another account's. Each
 * test starts with a queue of its own, as a new process has it. Its fields are final, so they are set through
 * Unsafe. Registered in META-INF/services; Robolectric calls it before each test.
 */
class FreshPushReads : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val queue = Channel<PushReadEvidence.Snapshot>(8)
        for ((name, value) in listOf("pendingReads" to queue, "reads" to queue.receiveAsFlow())) {
            val field = PushReadEvidence::class.java.getDeclaredField(name)
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value)
        }
    }
}
