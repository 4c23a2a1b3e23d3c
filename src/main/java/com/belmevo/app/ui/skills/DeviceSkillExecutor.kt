/*
 * Turns agent tool calls into reads and writes on Android's calendar, contacts, location and
 * Health Connect, and answers each with text. The public functions build the reply strings.
 * Private helpers check runtime permissions, run content-resolver queries on Dispatchers.IO, and
 * parse or format times in the system zone. Reminders live in the calendar: remindersAdd inserts a
 * marked event, reminders() finds events whose description equals the marker, and
 * remindersComplete swaps the marker so the event leaves the open list. A missing permission
 * throws SecurityException; only testSkill turns exceptions into an "Error: ..." reply.
 */
package com.belmevo.app.ui.skills

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.provider.CalendarContract
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the phone's device tools (DeviceToolDefs) against Android's own data: CalendarContract,
 * ContactsContract, LocationManager and Health Connect. Every tool answers plain text for the
 * agent; a "No ..." answer means the read worked but found nothing. Reminders are calendar events
 * whose description carries [REMINDER_OPEN] (or [REMINDER_DONE] once completed).
 */
object DeviceSkillExecutor {
    /**
     * The match is on the whole description with "=", so the open marker never matches a completed
     * one, and an event whose description is edited in a calendar app stops counting as a
     * reminder.
     */
    private const val REMINDER_OPEN = "#reminder"
    private const val REMINDER_DONE = "#reminder-done"
    /**
     * Minute precision only; format() applies the system zone before this pattern.
     */
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** One test call per skill, as the Skills screen's Test button runs it. */
    suspend fun testSkill(context: Context, id: DeviceSkillId): String = try {
        when (id) {
            DeviceSkillId.CALENDAR -> calendarToday(context)
            // An empty query becomes the LIKE pattern "%%", which matches every non-null name, so
            // the test lists the first 20 contacts.
            DeviceSkillId.CONTACTS -> contactsSearch(context, "")
            DeviceSkillId.LOCATION -> locationCurrent(context)
            DeviceSkillId.REMINDERS -> remindersList(context)
            DeviceSkillId.HEALTH -> healthTodaySummary(context)
        }
    } catch (e: Exception) {
        "Error: ${e.message ?: e.javaClass.simpleName}"
    }

    // ── Calendar ──

    suspend fun calendarToday(context: Context): String {
        // Local midnight plus exactly 24 hours, so on a daylight-saving change day the window ends
        // an hour before or after the next midnight.
        val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        val events = events(context, start, start.plus(Duration.ofDays(1)))
        if (events.isEmpty()) return "No events today"
        return "Today's events:\n" + events.joinToString("\n")
    }

    suspend fun calendarUpcoming(context: Context, days: Int): String {
        val now = Instant.now()
        // Zero or negative days still search one day, but the reply text shows the value as given.
        val events = events(context, now, now.plus(Duration.ofDays(days.coerceAtLeast(1).toLong())))
        if (events.isEmpty()) return "No upcoming events in the next $days day(s)"
        return "Upcoming events (next $days day(s)):\n" + events.joinToString("\n")
    }

    suspend fun calendarAddEvent(context: Context, title: String, startDate: String, endDate: String?): String {
        // An unparseable date throws IllegalArgumentException, which reaches the caller unless it
        // goes through testSkill.
        val start = parseDate(startDate) ?: throw IllegalArgumentException("Invalid startDate: $startDate")
        // With no endDate the event lasts one hour, so a start of 09:00 ends at 10:00.
        val end = endDate?.let { parseDate(it) ?: throw IllegalArgumentException("Invalid endDate: $it") }
            ?: start.plus(Duration.ofHours(1))
        // An end equal to the start also fails here, because isAfter is strict.
        require(end.isAfter(start)) { "endDate must be after startDate" }
        insertEvent(context, title, start, end, null)
        return "Event created: \"$title\" at ${format(start)}"
    }

    // ── Reminders ──

    suspend fun remindersList(context: Context): String {
        val rows = reminders(context, REMINDER_OPEN)
        if (rows.isEmpty()) return "No incomplete reminders"
        // Destructures the (id, title, due) triple from reminders() and ignores the id.
        return "Incomplete reminders:\n" + rows.joinToString("\n") { (_, title, due) -> "- $title (due ${format(due)})" }
    }

    suspend fun remindersAdd(context: Context, title: String, dueDate: String?): String {
        // With no dueDate the reminder is due now, and its event blocks 15 minutes from the due
        // time.
        val due = dueDate?.let { parseDate(it) ?: throw IllegalArgumentException("Invalid dueDate: $it") } ?: Instant.now()
        val id = insertEvent(context, title, due, due.plus(Duration.ofMinutes(15)), REMINDER_OPEN)
        // An alert at the due time, so the calendar app reminds the user.
        runCatching {
            context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, id)
                // Zero minutes before the event start, so the alert fires at the due time.
                put(CalendarContract.Reminders.MINUTES, 0)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            })
        }
        return "Reminder added: \"$title\" (due ${format(due)})"
    }

    suspend fun remindersComplete(context: Context, title: String): String {
        // Takes the earliest open reminder, in DTSTART order, whose title contains the text
        // case-insensitively. For example, "milk" matches "Buy milk", and an empty title matches
        // the first open reminder.
        val match = reminders(context, REMINDER_OPEN).firstOrNull { it.second.contains(title, ignoreCase = true) }
            ?: return "No matching reminder for \"$title\""
        withContext(Dispatchers.IO) {
            // Checked here because reminders() only demands READ_CALENDAR.
            requirePermission(context, Manifest.permission.WRITE_CALENDAR)
            // Replaces the whole description with the done marker, so any other description text
            // on that event is lost.
            context.contentResolver.update(
                android.content.ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, match.first),
                ContentValues().apply { put(CalendarContract.Events.DESCRIPTION, REMINDER_DONE) },
                null, null,
            )
        }
        return "Reminder completed: \"${match.second}\""
    }

    // ── Contacts ──

    suspend fun contactsSearch(context: Context, query: String): String = withContext(Dispatchers.IO) {
        // Throws SecurityException without READ_CONTACTS, before any query runs.
        requirePermission(context, Manifest.permission.READ_CONTACTS)
        val names = mutableListOf<String>()
        // The query text is passed as a selection argument, but % and _ inside it still act as
        // LIKE wildcards.
        context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY),
            "${ContactsContract.Contacts.DISPLAY_NAME_PRIMARY} LIKE ?",
            arrayOf("%$query%"),
            "${ContactsContract.Contacts.DISPLAY_NAME_PRIMARY} ASC",
        )?.use { cursor ->
            while (cursor.moveToNext() && names.size < 20) cursor.getString(0)?.let(names::add)
        }
        if (names.isEmpty()) "No contacts found matching \"$query\""
        else "Contacts (${names.size}):\n" + names.joinToString("\n") { "- $it" }
    }

    suspend fun contactsGetPhone(context: Context, name: String): String = withContext(Dispatchers.IO) {
        requirePermission(context, Manifest.permission.READ_CONTACTS)
        val rows = mutableListOf<String>()
        // Reads phone rows, not contacts, so a contact with two numbers gives two lines; the
        // 20-row cap counts numbers.
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?",
            arrayOf("%$name%"),
            null,
        )?.use { cursor ->
            while (cursor.moveToNext() && rows.size < 20) rows += "${cursor.getString(0)}: ${cursor.getString(1)}"
        }
        if (rows.isEmpty()) "No phone numbers found for \"$name\"" else rows.joinToString("\n")
    }

    // ── Location ──

    @SuppressLint("MissingPermission")
    suspend fun locationCurrent(context: Context): String {
        // Without fine location this throws SecurityException, even if coarse location is granted.
        requirePermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are tried.
        val providers = manager.getProviders(true)
        // Takes the newest cached fix across providers by its timestamp; a provider that throws is
        // dropped rather than failing the call.
        val last = providers.mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        // The passive provider only relays other providers' fixes, so it is left out of the fresh
        // request.
        val active = providers.filter { it != LocationManager.PASSIVE_PROVIDER }
        // A fresh fix is requested only when no cached fix exists, on Android 11 (API 30) or
        // later, and then only from the first active provider.
        val location = last ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && active.isNotEmpty()) {
            // After 10 seconds this yields null and the reply becomes "Location unavailable".
            // Cancelling the coroutine also cancels the platform request through the signal.
            withTimeoutOrNull(10_000) {
                suspendCancellableCoroutine<Location?> { continuation ->
                    val signal = CancellationSignal()
                    continuation.invokeOnCancellation { signal.cancel() }
                    // The callback runs on the main executor and may deliver null, which also ends
                    // in the unavailable reply.
                    manager.getCurrentLocation(active.first(), signal, context.mainExecutor) { continuation.resume(it) }
                }
            }
        } else null
        location ?: return "Location unavailable: no recent position fix"
        return "Current location: ${location.latitude}, ${location.longitude}" +
            (if (location.hasAccuracy()) " (±${location.accuracy.toInt()} m)" else "") +
            " at ${format(Instant.ofEpochMilli(location.time))}"
    }

    // ── Health ──

    suspend fun healthTodaySummary(context: Context): String {
        val client = healthClient(context) ?: return "Health Connect is not available on this device"
        // Covers local midnight up to now, not a full day.
        val range = TimeRangeFilter.between(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant(), Instant.now())
        // Each metric is asked for separately; any that fails or has no data is dropped by
        // listOfNotNull, so the reply may show only some lines.
        val lines = listOfNotNull(
            aggregate(client, StepsRecord.COUNT_TOTAL, range)?.let { "Steps: $it" },
            aggregate(client, ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL, range)?.let { "Active calories: ${it.inKilocalories.toInt()} kcal" },
            aggregate(client, HeartRateRecord.BPM_AVG, range)?.let { "Average heart rate: $it bpm" },
            aggregate(client, DistanceRecord.DISTANCE_TOTAL, range)?.let { "Walking distance: ${"%.2f".format(it.inKilometers)} km" },
        )
        if (lines.isEmpty()) return "No health data available for today"
        return "Today's health summary:\n" + lines.joinToString("\n")
    }

    suspend fun healthStepsHistory(context: Context, days: Int): String {
        val client = healthClient(context) ?: return "Health Connect is not available on this device"
        // For days = 7 the range starts at local midnight six days ago, so today counts as the
        // seventh bucket.
        val start = LocalDate.now().minusDays(days - 1L).atStartOfDay()
        val buckets = client.aggregateGroupByPeriod(
            AggregateGroupByPeriodRequest(setOf(StepsRecord.COUNT_TOTAL), TimeRangeFilter.between(start, LocalDateTime.now()), Period.ofDays(1)),
        )
        // A bucket with no step total is left out, so days without data are missing rather than
        // shown as 0 steps.
        val lines = buckets.mapNotNull { bucket ->
            bucket.result[StepsRecord.COUNT_TOTAL]?.let { "${bucket.startTime.toLocalDate()}: $it steps" }
        }
        if (lines.isEmpty()) return "No step data for the last $days day(s)"
        return "Daily steps (last $days day(s)):\n" + lines.joinToString("\n")
    }

    suspend fun healthSleep(context: Context): String {
        val client = healthClient(context) ?: return "Health Connect is not available on this device"
        // Last night: sessions that started after 18:00 yesterday.
        val from = LocalDate.now().minusDays(1).atTime(18, 0).atZone(ZoneId.systemDefault()).toInstant()
        // Of the sessions in the window from 18:00 yesterday to now, the one ending latest is
        // reported.
        val session = client.readRecords(
            ReadRecordsRequest(SleepSessionRecord::class, TimeRangeFilter.between(from, Instant.now())),
        ).records.maxByOrNull { it.endTime } ?: return "No sleep data found for last night"
        val total = Duration.between(session.startTime, session.endTime)
        // Awake and awake-in-bed stages merge into one "Awake" line, and unlisted stage types
        // count as "Asleep". Minutes are truncated per stage before summing.
        val stages = session.stages.groupBy { stageName(it.stage) }
            .mapValues { (_, list) -> list.sumOf { Duration.between(it.startTime, it.endTime).toMinutes() } }
        // Whole hours, then leftover minutes; a 450-minute session reads "7h 30m".
        return "Sleep last night: ${total.toHours()}h ${total.toMinutes() % 60}m " +
            "(${format(session.startTime)} to ${format(session.endTime)})" +
            stages.entries.joinToString("") { (name, minutes) -> "\n$name: ${minutes / 60}h ${minutes % 60}m" }
    }

    // ── Helpers ──

    private fun requirePermission(context: Context, permission: String) {
        // The check happens at call time, so a permission revoked after setup fails the next call
        // with SecurityException.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Permission $permission is not granted")
        }
    }

    private suspend fun events(context: Context, from: Instant, to: Instant): List<String> = withContext(Dispatchers.IO) {
        requirePermission(context, Manifest.permission.READ_CALENDAR)
        val rows = mutableListOf<String>()
        // The Instances table expands recurring events, so each occurrence between the two
        // epoch-millisecond bounds becomes its own row.
        CalendarContract.Instances.query(
            context.contentResolver,
            arrayOf(CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.EVENT_LOCATION),
            from.toEpochMilli(), to.toEpochMilli(),
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // A blank or null location adds nothing; otherwise " @ place" follows the title.
                val where = cursor.getString(2)?.takeIf { it.isNotBlank() }?.let { " @ $it" }.orEmpty()
                rows += "- ${format(Instant.ofEpochMilli(cursor.getLong(1)))} ${cursor.getString(0) ?: "Untitled"}$where"
            }
        }
        // Every row starts with "- yyyy-MM-dd HH:mm", so sorting the strings puts them in time
        // order, and events in the same minute sort by title.
        rows.sorted()
    }

    /** (event id, title, due) of the reminders carrying [marker]. */
    private suspend fun reminders(context: Context, marker: String): List<Triple<Long, String, Instant>> = withContext(Dispatchers.IO) {
        requirePermission(context, Manifest.permission.READ_CALENDAR)
        val rows = mutableListOf<Triple<Long, String, Instant>>()
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART),
            "${CalendarContract.Events.DESCRIPTION} = ? AND ${CalendarContract.Events.DELETED} = 0",
            arrayOf(marker),
            "${CalendarContract.Events.DTSTART} ASC",
        )?.use { cursor ->
            while (cursor.moveToNext()) rows += Triple(cursor.getLong(0), cursor.getString(1) ?: "", Instant.ofEpochMilli(cursor.getLong(2)))
        }
        rows
    }

    private suspend fun insertEvent(context: Context, title: String, start: Instant, end: Instant, description: String?): Long =
        withContext(Dispatchers.IO) {
            requirePermission(context, Manifest.permission.WRITE_CALENDAR)
            // Picks a visible calendar with at least contributor access and prefers the primary
            // one; if none qualifies, this throws IllegalStateException.
            val calendarId = context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars._ID),
                "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ? AND ${CalendarContract.Calendars.VISIBLE} = 1",
                arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
                "${CalendarContract.Calendars.IS_PRIMARY} DESC",
            )?.use { if (it.moveToFirst()) it.getLong(0) else null }
                ?: throw IllegalStateException("No writable calendar on this device")
            val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DTSTART, start.toEpochMilli())
                put(CalendarContract.Events.DTEND, end.toEpochMilli())
                // Stores the device's default zone id with the event.
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                description?.let { put(CalendarContract.Events.DESCRIPTION, it) }
            }) ?: throw IllegalStateException("The calendar refused the event")
            // The new event's id is the last path segment of the returned row URI; a missing or
            // non-numeric segment counts as a refused insert.
            uri.lastPathSegment?.toLongOrNull() ?: throw IllegalStateException("The calendar refused the event")
        }

    private fun healthClient(context: Context): HealthConnectClient? =
        if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) HealthConnectClient.getOrCreate(context) else null

    /** One metric on its own, so a metric without a grant doesn't sink the others. */
    private suspend fun <T : Any> aggregate(client: HealthConnectClient, metric: AggregateMetric<T>, range: TimeRangeFilter): T? =
        runCatching { client.aggregate(AggregateRequest(setOf(metric), range))[metric] }.getOrNull()

    /**
     * Maps the SDK's stage constants to display labels for healthSleep's per-stage lines.
     */
    private fun stageName(stage: Int): String = when (stage) {
        SleepSessionRecord.STAGE_TYPE_AWAKE, SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> "Awake"
        SleepSessionRecord.STAGE_TYPE_LIGHT -> "Light"
        SleepSessionRecord.STAGE_TYPE_DEEP -> "Deep"
        SleepSessionRecord.STAGE_TYPE_REM -> "REM"
        SleepSessionRecord.STAGE_TYPE_OUT_OF_BED -> "Out of bed"
        else -> "Asleep"
    }

    /** An instant, an offset date-time, a local date-time or a bare date (local midnight). */
    private fun parseDate(value: String): Instant? {
        val zone = ZoneId.systemDefault()
        // Tried from strictest to loosest: a zoned instant, then an offset date-time, then a local
        // date-time or date in the system zone. A value no parser accepts returns null, and
        // callers throw on it.
        return runCatching { Instant.parse(value) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(value).atZone(zone).toInstant() }.getOrNull()
            ?: runCatching { LocalDate.parse(value).atStartOfDay(zone).toInstant() }.getOrNull()
    }

    /**
     * Renders any instant in the device's zone with the minute pattern, for example "2024-05-01
     * 09:30" style text.
     */
    private fun format(instant: Instant): String = timeFormat.format(instant.atZone(ZoneId.systemDefault()))
}
