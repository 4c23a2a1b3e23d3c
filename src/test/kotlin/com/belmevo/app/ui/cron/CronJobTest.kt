/*
 * Takes one job through its whole life with CronViewModel on a relay connection from
 * StandInAccount: create, run, disable and delete. Every call returns before the gateway answers.
 * So each step waits on the view model's flows: loading false before the list is read, a list of
 * one after create, a run tied to the job id after run, and an empty list after delete.
 */
package com.belmevo.app.ui.cron

import com.belmevo.app.service.StandInAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CR1 against the stand-in gateway: create a job, run it now and see its run, disable, delete. */
@RunWith(RobolectricTestRunner::class)
class CronJobTest {
    private val cloud = StandInAccount()

    @After
    fun tearDown() = cloud.close()

    @Test
    fun aScheduledJobIsCreatedRunDisabledAndDeleted() {
        val vm = CronViewModel(cloud.connect(relay = true))
        vm.refresh()
        cloud.waitUntil("the job list") { !vm.loading.value }
        // scheduleKind is given the text 1h, and the gateway describes the schedule back as every
        // 1h.
        vm.create("Inbox", "summarise my inbox", scheduleKind("1h"), "1h", deleteAfterRun = false)
        cloud.waitUntil("the new job") { vm.jobs.value.size == 1 }
        val job = vm.jobs.value.single()
        assertEquals("every 1h", job.schedule?.description)
        vm.run(job.id)
        cloud.waitUntil("its run") { vm.runs.value.any { it.jobId == job.id } }
        assertTrue(vm.runs.value.single().summary.orEmpty().contains("summarise my inbox"))
        vm.setEnabled(job.id, false)
        // Both conditions must hold together: enabled false is accepted only once no load is in
        // flight.
        cloud.waitUntil("the job disabled on the gateway") { !vm.loading.value && vm.jobs.value.single().enabled.not() }
        vm.delete(job.id)
        // An explicit refresh follows delete, and the empty list counts only once that load has
        // finished.
        vm.refresh()
        cloud.waitUntil("the job gone") { !vm.loading.value && vm.jobs.value.isEmpty() }
    }
}
