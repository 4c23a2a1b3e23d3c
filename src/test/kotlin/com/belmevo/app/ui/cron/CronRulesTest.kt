/*
 * Checks CronJob.fromJson on one job that sets the same fields in more than one place, and checks
 * how schedules are described.
 */
package com.belmevo.app.ui.cron

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How CR1 reads the gateway's jobs: state over top level, payload message, schedule text. */
class CronRulesTest {
    @Test
    fun aJobReadsItsStateFirstAndDescribesItsSchedule() {
        // Expected precedence: payload.message wins over message, state.lastRunAtMs (5) over the
        // top-level 1, and schedule.nextRunAtMs (7) over the top-level 0. everyMs of 90061000 is
        // 86400000 + 3600000 + 60000 + 1000, which the description renders as every 1d1h1m1s.
        val job = CronJob.fromJson(
            JSONObject(
                """{"id":"j1","message":"top","payload":{"message":"inner"},"schedule":{"everyMs":90061000,"nextRunAtMs":7},
                   "lastRunAtMs":1,"state":{"lastRunAtMs":5,"lastRunStatus":"ok"},"nextRunAtMs":0}""",
            ),
        )
        assertEquals("inner", job.message)
        assertEquals("inner", job.displayName)
        assertEquals(5L, job.lastRunAtMs)
        assertEquals(7L, job.nextRunAtMs)
        assertEquals("every 1d1h1m1s", job.schedule!!.description)
        // A cron expression is described as the expression itself. A job with no schedule object
        // gets a null schedule.
        assertEquals("0 9 * * 1", CronSchedule("scheduled", at = "x", cron = "0 9 * * 1").description)
        assertNull(CronJob.fromJson(JSONObject("""{"id":"j2","message":"m"}""")).schedule)
    }
}
