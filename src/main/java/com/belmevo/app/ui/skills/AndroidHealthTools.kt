/*
 * Exposes on-device health data to a tool layer as bounded JSON strings: a type catalog, paged raw
 * samples, calendar-bucketed aggregates, and CSV or JSON export pages. samples and query both
 * follow the same path: they validate the request, drop medical types when medical records are
 * off, and read through readNormalized, which turns each record into Normalized rows by
 * reflection. They then sort the rows and slice them by an offset carried in a signed cursor.
 * export rewrites its params, delegates to samples or query under its own cursor scope, and
 * re-renders the returned items. Cursors are bound to a hash of the query, so a token from one
 * query fails on another, and responses are checked against a 256 KiB byte limit. Failures surface
 * as exceptions whose message starts with a code such as invalid_request.
 */
package com.belmevo.app.ui.skills

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ActivityIntensityRecord
import androidx.health.connect.client.records.BasalBodyTemperatureRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.CervicalMucusRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.IntermenstrualBleedingRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.MenstruationFlowRecord
import androidx.health.connect.client.records.MenstruationPeriodRecord
import androidx.health.connect.client.records.MindfulnessSessionRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OvulationTestRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PlannedExerciseSessionRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SexualActivityRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.WheelchairPushesRecord
import androidx.health.connect.client.request.ReadMedicalResourcesInitialRequest
import androidx.health.connect.client.request.ReadMedicalResourcesPageRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.security.KeyStore
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.CancellationException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable fields; the only persisted state is the cursor signing key in the Android
 * keystore, which cursor() looks up or creates on each encode and decode.
 */
object AndroidHealthTools {
    private const val PLATFORM = "android-health-connect"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; cursorOffset rejects any token at least this
     * old with cursor_expired.
     */
    private const val CURSOR_MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L
    /**
     * Shared by the catalog's availabilityReason, the per-type warnings from gateMedical and the
     * not_authorized failure, so all three show the same text.
     */
    private const val MEDICAL_NOT_AUTHORIZED =
        "Medical records are not authorized. The user can turn on Medical records in Quanemex Skills > Health."

    /**
     * Lists registry descriptors, optionally limited to one family, each tagged with its
     * availability. When Health Connect is unavailable the client is null, so every item reports
     * unsupported and supportedOnly yields an empty list.
     */
    suspend fun catalog(context: Context, params: JSONObject): String {
        val client = client(context)
        val family = params.optString("family").takeIf { it.isNotBlank() }
        val supportedOnly = params.optBoolean("supportedOnly", false)
        val items = JSONArray()
        HealthDataRegistry.types
            .filter { family == null || it.family == family }
            .forEach { descriptor ->
                val supported = client != null && isSupported(client, descriptor)
                // Skips only this descriptor; the rest of the registry is still listed.
                if (supportedOnly && !supported) return@forEach
                val item = JSONObject()
                item.put("id", descriptor.id)
                item.put("family", descriptor.family)
                item.put("displayName", descriptor.displayName)
                // Kind comes from the id prefix alone, matching the medical_ prefix checks in
                // samples, readNormalized and export.
                item.put("kind", if (descriptor.id.startsWith("medical_")) "clinical" else "sample")
                item.put("canonicalUnit", descriptor.unit ?: JSONObject.NULL)
                // The medical gate takes precedence over support, so an enabled-but-gated medical
                // type reports not_authorized rather than available.
                val medicalGated = HealthDataPermissions.isMedicalRecord(descriptor) &&
                    !DeviceSkillManager.isMedicalRecordsEnabled(context)
                item.put(
                    "availability",
                    if (medicalGated) "not_authorized"
                    else if (supported) "available" else "unsupported"
                )
                item.put(
                    "availabilityReason",
                    if (medicalGated) MEDICAL_NOT_AUTHORIZED
                    else if (supported) JSONObject.NULL else "Unavailable on this OS, provider, or device"
                )
                item.put("readableFrom", JSONObject.NULL)
                items.put(item)
            }
        // When the catalog exceeds 256 KiB, bounded throws payload_too_large rather than trimming
        // items.
        return bounded(
            JSONObject().apply {
                put("schemaVersion", 1)
                put("platform", PLATFORM)
                // The revision 3 here must stay equal to the value that makeCursor writes and
                // cursorOffset checks.
                put("catalogRevision", 3)
                put("items", items)
            }.toString()
        )
    }

    /**
     * Returns one page of normalized records, newest first. The default scope "samples" keeps
     * these cursors apart from the export cursors, because export passes its own scope.
     */
    suspend fun samples(
        context: Context,
        params: JSONObject,
        cursorScope: String = "samples"
    ): String {
        // error() throws IllegalStateException carrying the code-prefixed message.
        val client = client(context)
            ?: error("health_unavailable: Health Connect is unavailable.")
        // Parsing runs before gating, so unknown ids or bad dates fail before the medical check is
        // consulted.
        val (request, medicalWarnings) = gateMedical(context, parseRequest(params))
        val includeMetadata = params.optBoolean("includeMetadata", false)
        // A request holding any medical type caps the page at 50 instead of 500. For example,
        // limit 1000 becomes 50 with a medical type and 500 without one, and limit 0 becomes 1.
        val maxLimit = if (request.types.any { it.id.startsWith("medical_") }) 50 else 500
        val limit = params.optInt("limit", 200).coerceIn(1, maxLimit)
        // includeMetadata is part of the hash because it changes the item shape, so a cursor from
        // a call without metadata fails invalid_cursor on a call with it.
        val hash = queryHash(cursorScope, request, includeMetadata.toString())
        // A blank cursor means offset 0; a non-blank one must match this hash and be under a day
        // old.
        val offset = cursorOffset(context, params.optString("cursor"), hash)
        // The page number only labels the next cursor and the export header logic; it is 1 when no
        // cursor is given.
        val page = decodeCursorPage(context, params.optString("cursor"))

        // Each type is read up to offset + limit + 1 records, enough to cover every row up to the
        // end of this page plus one. For example, offset 200 and limit 200 fetch up to 401 per
        // type.
        val snapshot = readNormalized(
            client, request.types, request.start, request.end,
            fetchLimit = fetchLimit(offset, limit),
            includeMetadata = includeMetadata
        )
        // A fixed order is needed for offsets to address the same rows across calls; id breaks
        // ties on equal starts, and rows with a null start (medical rows) sort last under
        // descending order.
        val ordered = snapshot.items.sortedWith(
            compareByDescending<Normalized> { it.start }.thenByDescending { it.id }
        )
        // ordered.size, the total fetched, is passed on so boundedSamplePageJson can decide
        // whether another page exists.
        val selected = ordered.drop(offset).take(limit)
        return boundedSamplePageJson(
            context,
            selected,
            ordered.size,
            offset,
            page,
            hash,
            medicalWarnings + snapshot.warnings
        )
    }

    /**
     * Reads every record in range without a fetch limit, groups rows by type and a calendar bucket
     * in the device zone, reduces each group to one value, then pages over the resulting buckets.
     */
    suspend fun query(context: Context, params: JSONObject, cursorScope: String = "aggregate"): String {
        val client = client(context)
            ?: error("health_unavailable: Health Connect is unavailable.")
        val (request, gateWarnings) = gateMedical(context, parseRequest(params))
        // Required here; only export fills in a default of day.
        val interval = params.optString("interval").takeIf { it in setOf("hour", "day", "week", "month") }
            ?: error("invalid_request: interval must be hour, day, week, or month.")
        val aggregation = params.optString("aggregation", "automatic")
            .takeIf { it in setOf("automatic", "sum", "average", "minimum", "maximum", "latest") }
            ?: error("invalid_request: invalid aggregation.")
        // The limit counts buckets, not samples: 180 by default and clamped to 1..400.
        val limit = params.optInt("limit", 180).coerceIn(1, 400)
        // Interval and aggregation are hashed in, so a cursor is valid only for the same
        // bucketing.
        val hash = queryHash(cursorScope, request, "$interval|$aggregation")
        val offset = cursorOffset(context, params.optString("cursor"), hash)
        val page = decodeCursorPage(context, params.optString("cursor"))
        // A type is kept only if it has a unit and is not blood_pressure; an explicit sum
        // additionally needs a registry aggregateMetric.
        val supportedTypes = request.types.filter {
            it.unit != null && it.id != "blood_pressure" && (aggregation != "sum" || it.aggregateMetric != null)
        }
        // Each dropped type adds one warning, which also marks the page partial.
        val unsupportedWarnings = request.types.filterNot { it in supportedTypes }.map {
            warning("aggregation_not_supported", it.id, "The requested aggregation is unavailable for this type; use automatic or health_samples.")
        }
        // A null fetch limit makes readRecords page through the whole range, because buckets need
        // every sample.
        val snapshot = readNormalized(
            client, supportedTypes, request.start, request.end,
            fetchLimit = null,
            includeMetadata = false
        )
        // Rows lacking a start or a value, such as medical text rows, cannot be placed in a bucket
        // and are dropped.
        val buckets = snapshot.items
            .filter { it.start != null && it.value != null }
            .groupBy { it.type to bucketStart(it.start!!, interval) }
            .map { (key, values) ->
                val resolved = if (aggregation == "automatic") {
                    // Automatic resolves per type: sum when the registry gives an aggregateMetric,
                    // otherwise average.
                    if (HealthDataRegistry.byId(key.first)?.aggregateMetric != null) "sum" else "average"
                } else aggregation
                // Every group is non-empty and its values are non-null after the filter. For
                // example, values 3, 5 and 4 give sum 12, average 4, minimum 3 and maximum 5, and
                // latest gives the value with the greatest start.
                val nums = values.mapNotNull { it.value }
                val value = when (resolved) {
                    "latest" -> values.maxByOrNull { it.start!! }?.value ?: 0.0
                    "sum" -> nums.sum()
                    "minimum" -> nums.minOrNull() ?: 0.0
                    "maximum" -> nums.maxOrNull() ?: 0.0
                    else -> nums.average()
                }
                JSONObject().apply {
                    put("type", key.first)
                    put("startDate", key.second.toString())
                    put("endDate", bucketEnd(key.second, interval).toString())
                    put("value", value)
                    put("unit", HealthDataRegistry.byId(key.first)?.unit ?: "")
                    put("aggregation", resolved)
                }
            }
            .sortedWith(compareBy<JSONObject> { it.getString("type") }.thenBy { it.getString("startDate") })
        val selected = buckets.drop(offset).take(limit)
        // A cursor is issued only when buckets remain. For example, 500 buckets, offset 400 and
        // limit 180 select 100, so next is 500 and nextCursor is null.
        val next = offset + selected.size
        return pageJson(
            selected,
            if (next < buckets.size) makeCursor(context, hash, next, page + 1) else null,
            gateWarnings + unsupportedWarnings + snapshot.warnings
        )
    }

    /**
     * Produces one page of samples or buckets rendered as CSV rows or JSON lines. It mutates
     * params (types, interval, limit) before delegating, and later reads the same params to build
     * the exportID.
     */
    suspend fun export(context: Context, params: JSONObject): String {
        val explicit = params.optJSONArray("types").strings()
        // Explicit types win; otherwise every registry type in the family that has a record class
        // name is exported.
        val typeIds = explicit.ifEmpty {
            val family = params.optString("family").takeIf { it.isNotBlank() }
                ?: error("invalid_request: types or family is required.")
            HealthDataRegistry.types
                .filter { it.family == family && it.recordClassName != null }
                .map { it.id }
        }
        // Resolved type ids are written back so the delegated sample or aggregate read parses them.
        params.put("types", JSONArray(typeIds))
        val format = params.optString("format").takeIf { it == "csv" || it == "json" }
            ?: error("invalid_request: format must be csv or json.")
        val mode = params.optString("mode").takeIf { it == "samples" || it == "aggregate" }
            ?: error("invalid_request: mode must be samples or aggregate.")
        // Aggregate reads need an interval; default to daily buckets.
        if (!params.has("interval")) {
            params.put("interval", "day")
        }
        if (mode == "samples") {
            // Samples mode caps the page at 100, or at 10 with any medical type, and keeps a
            // smaller caller limit. For example, limit 300 becomes 100; samples then applies its
            // own caps on top.
            val maximum = if (typeIds.any { it.startsWith("medical_") }) 10 else 100
            params.put("limit", minOf(params.optInt("limit", maximum), maximum))
        }
        // Export cursors are scoped separately from plain sample and aggregate cursors.
        val exportScope = "export|$format|$mode|${params.optString("interval")}"
        val pageJson = if (mode == "samples") samples(context, params, exportScope)
            else query(context, params, exportScope)
        // The delegated result is parsed back so its items, nextCursor, warnings and partial flag
        // can be reused.
        val page = JSONObject(pageJson)
        val items = page.getJSONArray("items")
        // The columns follow the normalizedJson keys; aggregate items lack id, textValue, source
        // and truncated, so those cells stay empty, and metadata is never exported.
        val columns = listOf("id", "type", "startDate", "endDate", "value", "textValue", "unit", "source", "truncated")
        val exportPage = decodeCursorPage(context, params.optString("cursor"))
        val lines = mutableListOf<String>()
        // The header is written only on page 1, so concatenating the content of consecutive pages
        // gives a single CSV.
        if (format == "csv" && exportPage == 1) {
            lines += HealthExportCodec.csvRow(columns)
        }
        for (position in 0 until items.length()) {
            val item = items.getJSONObject(position)
            if (format == "csv") {
                lines += HealthExportCodec.csvRow(
                    columns.map { column ->
                        item.opt(column).takeUnless { it == JSONObject.NULL }?.toString().orEmpty()
                    }
                )
            } else {
                lines += item.toString()
            }
        }
        // A trailing newline is added only when lines exist, so an empty page has empty content.
        val content = lines.joinToString("\n", postfix = if (lines.isNotEmpty()) "\n" else "")
        // 248 × 1024 = 253,952 bytes leaves room for the envelope fields; escaping inside the JSON
        // can still push the whole response past bounded's 256 KiB.
        check(content.toByteArray(Charsets.UTF_8).size <= 248 * 1024) {
            "payload_too_large: Reduce the export page limit."
        }
        return bounded(
            JSONObject().apply {
                put("schemaVersion", 1)
                // Hashes the sorted types, dates, format, mode and interval, but not the limit or
                // cursor, so every page of one export carries the same 20-hex-character id.
                put(
                    "exportID",
                    sha256(
                        listOf(
                            typeIds.sorted().joinToString(","),
                            params.optString("startDate"), params.optString("endDate"),
                            format, mode, params.optString("interval")
                        ).joinToString("|")
                    ).take(20)
                )
                put("pageNumber", exportPage)
                put("format", format)
                put("contentEncoding", "utf-8")
                put("content", content)
                // The checksum covers only this page's content, not the whole export.
                put("checksum", HealthExportCodec.sha256Hex(content))
                put("recordCount", items.length())
                put("nextCursor", page.opt("nextCursor"))
                put("warnings", page.optJSONArray("warnings") ?: JSONArray())
                put("partial", page.optBoolean("partial", false))
            }.toString()
        )
    }

    /**
     * When medical records are off, medical types are removed and each one gets a not_authorized
     * warning. For example, [steps, medical_allergy] becomes [steps] plus one warning, while a
     * request of only medical types fails.
     */
    private fun gateMedical(context: Context, request: Request): Pair<Request, List<JSONObject>> {
        if (DeviceSkillManager.isMedicalRecordsEnabled(context)) return request to emptyList()
        val grouped = request.types.partition { HealthDataPermissions.isMedicalRecord(it) }
        val medicalTypes = grouped.first
        if (medicalTypes.isEmpty()) return request to emptyList()
        // Mixed-type requests omit only medical reads and say so explicitly.
        val allowedTypes = grouped.second
        check(allowedTypes.isNotEmpty()) { "not_authorized: $MEDICAL_NOT_AUTHORIZED" }
        return request.copy(types = allowedTypes) to medicalTypes.map {
            warning("not_authorized", it.id, MEDICAL_NOT_AUTHORIZED)
        }
    }

    /**
     * Accepts 1 to 50 non-blank type ids, each known to the registry, and two dates with start
     * strictly before end. require throws IllegalArgumentException, and error() throws
     * IllegalStateException.
     */
    private fun parseRequest(params: JSONObject): Request {
        val ids = params.optJSONArray("types").strings()
        require(ids.isNotEmpty()) { "invalid_request: types is required." }
        require(ids.size <= 50) { "invalid_request: at most 50 types may be queried." }
        val descriptors = ids.map {
            HealthDataRegistry.byId(it) ?: error("type_unsupported: $it")
        }
        val start = parseDate(params.optString("startDate"))
            ?: error("invalid_request: invalid startDate.")
        val end = parseDate(params.optString("endDate"))
            ?: error("invalid_request: invalid endDate.")
        require(start < end) { "invalid_date_range: startDate must precede endDate." }
        return Request(descriptors, start, end)
    }

    /**
     * Reads each type on its own. A type that is unsupported or whose read throws adds a warning
     * instead of failing the call, and fetchLimit applies per type rather than to the combined
     * list.
     */
    private suspend fun readNormalized(
        client: HealthConnectClient,
        descriptors: List<HealthDataDescriptor>,
        start: Instant,
        end: Instant,
        fetchLimit: Int?,
        includeMetadata: Boolean
    ): ReadResult {
        val results = mutableListOf<Normalized>()
        val warnings = mutableListOf<JSONObject>()
        descriptors.forEach { descriptor ->
            if (!isSupported(client, descriptor)) {
                warnings += warning("type_unavailable", descriptor.id, "This health type is unavailable on the current Android device or provider.")
                return@forEach
            }
            try {
                if (descriptor.id.startsWith("medical_")) {
                    // Medical reads ignore start and end, which the warning below reports for
                    // every medical type read.
                    results += readMedical(client, descriptor, fetchLimit ?: Int.MAX_VALUE)
                    warnings += warning("medical_date_filter_unavailable", descriptor.id, "Health Connect does not expose timestamps for FHIR resources; the requested date range was not applied.")
                } else {
                    // A descriptor whose class name has no mapping is skipped without a warning.
                    val recordClass = recordType(descriptor.recordClassName) ?: return@forEach
                    val records = readRecords(client, recordClass, start, end, fetchLimit ?: Int.MAX_VALUE)
                    results += records.flatMap { record ->
                        normalizeRecord(record, descriptor, includeMetadata)
                    }
                }
            } catch (failure: Exception) {
                // Coroutine cancellation is rethrown so it is not turned into a
                // sample_query_failed warning.
                if (failure is CancellationException) throw failure
                warnings += warning("sample_query_failed", descriptor.id, failure.message ?: failure.javaClass.simpleName)
            }
        }
        return ReadResult(results, warnings)
    }

    /**
     * Pages newest first, asking for at most 5,000 records per page and never more than are still
     * needed. For example, limit 12,001 requests 5,000, 5,000 and then 2,001.
     */
    private suspend fun readRecords(
        client: HealthConnectClient,
        type: KClass<out Record>,
        start: Instant,
        end: Instant,
        limit: Int
    ): List<Record> {
        val records = mutableListOf<Record>()
        var token: String? = null
        do {
            if (records.size >= limit) break
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = type,
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    ascendingOrder = false,
                    pageSize = minOf(limit - records.size, 5_000),
                    pageToken = token
                )
            )
            records += response.records
            val nextToken = response.pageToken
            // Stopping on a blank token or on the token just used prevents an endless loop when
            // the provider reports no progress.
            if (nextToken == token || nextToken.isNullOrBlank()) break
            token = nextToken
        } while (true)
        // Trims the result in case a page returned more records than were requested.
        return records.take(limit)
    }

    /**
     * Reads medical resources in pages of up to 1,000. Each resource becomes a text-only row of
     * its raw data cut to 4,096 characters, and the seen-token set stops the loop on any repeated
     * page token.
     */
    private suspend fun readMedical(
        client: HealthConnectClient,
        descriptor: HealthDataDescriptor,
        limit: Int
    ): List<Normalized> {
        if (limit <= 0) return emptyList()
        val medicalType = medicalType(descriptor.id) ?: return emptyList()
        val results = mutableListOf<Normalized>()
        val seenPageTokens = mutableSetOf<String>()
        var response = client.readMedicalResources(
            ReadMedicalResourcesInitialRequest(medicalType, emptySet(), minOf(limit, 1_000))
        )
        do {
            response.medicalResources.forEach { resource ->
                val data = resource.fhirResource.data
                results += Normalized(
                    id = "${resource.id.dataSourceId}:${resource.id.fhirResourceId}",
                    type = descriptor.id,
                    start = null,
                    end = null,
                    value = null,
                    text = data.take(4096),
                    unit = null,
                    source = resource.dataSourceId,
                    truncated = data.length > 4096
                )
            }
            val token = response.nextPageToken
            if (token.isNullOrBlank() || results.size >= limit || !seenPageTokens.add(token)) break
            response = client.readMedicalResources(
                ReadMedicalResourcesPageRequest(token, minOf(limit - results.size, 1_000))
            )
        } while (true)
        return results.take(limit)
    }

    /**
     * A series record (one exposing getSamples or getDeltas) expands to one row per element, timed
     * at the element's own time or else the record start. Any other record becomes one row with
     * its start, end and a value from numericValue.
     */
    private fun normalizeRecord(
        record: Record,
        descriptor: HealthDataDescriptor,
        includeMetadata: Boolean
    ): List<Normalized> {
        listProperty(record, "getSamples")?.let {
            val metadata = recordMetadata(record, includeMetadata)
            return it.mapIndexedNotNull { index, sample ->
                if (sample == null) return@mapIndexedNotNull null
                val time = objectInstantProperty(sample, "getTime") ?: instantProperty(record, "getStartTime") ?: return@mapIndexedNotNull null
                reflectedProjection(sample).let { projection -> Normalized(
                    id = record.metadata.id.ifBlank { sha256("${descriptor.id}|${instantProperty(record, "getStartTime")}|$record").take(32) } + ":$index",
                    type = descriptor.id, start = time, end = time,
                    value = scalarValue(sample, unitGetter = if (descriptor.unit == "W") "getInWatts" else null), text = projection.text, unit = descriptor.unit,
                    source = record.metadata.dataOrigin.packageName, metadata = metadata,
                    truncated = projection.truncated
                ) }
            }
        }
        listProperty(record, "getDeltas")?.let {
            val metadata = recordMetadata(record, includeMetadata)
            return it.mapIndexedNotNull { index, delta ->
                if (delta == null) return@mapIndexedNotNull null
                val time = objectInstantProperty(delta, "getTime") ?: instantProperty(record, "getStartTime") ?: return@mapIndexedNotNull null
                reflectedProjection(delta).let { projection -> Normalized(
                    id = record.metadata.id.ifBlank { sha256("${descriptor.id}|${instantProperty(record, "getStartTime")}|$record").take(32) } + ":$index",
                    type = descriptor.id, start = time, end = time,
                    value = scalarValue(delta, unitGetter = if (descriptor.unit == "W") "getInWatts" else null), text = projection.text, unit = descriptor.unit,
                    source = record.metadata.dataOrigin.packageName, metadata = metadata,
                    truncated = projection.truncated
                ) }
            }
        }
        // Instantaneous records expose only getTime, so start falls back to it and end falls back
        // to start.
        val start = instantProperty(record, "getStartTime") ?: instantProperty(record, "getTime")
        val end = instantProperty(record, "getEndTime") ?: start
        val fields = reflectedProjection(record)
        return listOf(
            Normalized(
                id = record.metadata.id.ifBlank {
                    // The fallback id uses the projected text, so it stays stable while the
                    // record's visible fields stay the same.
                    sha256("${descriptor.id}|$start|${fields.text}").take(32)
                },
                type = descriptor.id, start = start, end = end,
                value = numericValue(record, descriptor), text = fields.text, unit = descriptor.unit,
                source = record.metadata.dataOrigin.packageName,
                metadata = recordMetadata(record, includeMetadata),
                truncated = fields.truncated
            )
        )
    }

    /**
     * Renders the public no-argument get/is accessors into a JSON text, skipping accessors already
     * carried as separate fields. Strings and other objects are cut to 512 characters, collections
     * to 20 items of 256 characters, and the whole text to 512. truncated is set when anything was
     * cut, so a truncated text may end mid-object.
     */
    private fun reflectedProjection(value: Any): Projection {
        val excluded = setOf(
            "getClass",
            "getDataOrigin",
            "getEndTime",
            "getEndZoneOffset",
            "getMetadata",
            "getSamples",
            "getDeltas",
            "getStartTime",
            "getStartZoneOffset",
            "getTime",
            "getZoneOffset"
        )
        var truncated = false
        val json = JSONObject()
        value.javaClass.methods.asSequence()
            .filter { method ->
                method.parameterCount == 0 && (method.name.startsWith("get") || method.name.startsWith("is")) && method.name !in excluded
            }
            .sortedBy { it.name }
            .take(40)
            .forEach { method ->
                val result = runCatching { method.invoke(value) }.getOrNull() ?: return@forEach
                // For example, getBeatsPerMinute becomes beatsPerMinute, and isFoo becomes foo.
                val name = method.name.removePrefix("get").removePrefix("is")
                    .replaceFirstChar { it.lowercase() }
                val rendered: Any = when (result) {
                    is Number, is Boolean -> result
                    is String -> {
                        if (result.length > 512) truncated = true
                        result.take(512)
                    }
                    is Collection<*> -> {
                        if (result.size > 20) truncated = true
                        JSONArray(result.take(20).map { item ->
                            val text = item?.toString().orEmpty()
                            if (text.length > 256) truncated = true
                            text.take(256)
                        })
                    }
                    else -> result.toString().let { text ->
                        if (text.length > 512) truncated = true
                        text.take(512)
                    }
                }
                json.put(name, rendered)
            }
        val rendered = json.toString()
        return Projection(rendered.take(512), truncated || rendered.length > 512)
    }

    /**
     * Picks getters for each type id, and the first getter that exists and yields a scalar wins;
     * blood_pressure reports only the systolic reading. Unlisted types try a generic list of
     * energy, distance, mass and similar accessors in the order given.
     */
    private fun numericValue(record: Record, descriptor: HealthDataDescriptor): Double? {
        val getters = when (descriptor.id) {
            "step_count" -> listOf("getCount")
            "blood_pressure" -> listOf("getSystolic")
            "heart_rate_variability_rmssd" -> listOf("getHeartRateVariabilityMillis")
            "oxygen_saturation" -> listOf("getPercentage")
            "skin_temperature" -> listOf("getBaseline")
            "floors_climbed" -> listOf("getFloors")
            "wheelchair_pushes" -> listOf("getCount")
            "blood_glucose" -> listOf("getLevel")
            "resting_heart_rate" -> listOf("getBeatsPerMinute")
            "basal_metabolic_rate" -> listOf("getBasalMetabolicRate")
            "respiratory_rate" -> listOf("getRate")
            "body_fat_percentage" -> listOf("getPercentage")
            "vo2_max" -> listOf("getVo2MillilitersPerMinuteKilogram")
            else -> listOf(
                "getEnergy", "getDistance", "getElevation", "getWeight", "getMass",
                "getHeight", "getVolume", "getTemperature", "getLevel"
            )
        }
        for (name in getters) {
            // Getters absent on this record class are skipped, which lets the generic list serve
            // many record classes.
            val method = record.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 } ?: continue
            val raw = runCatching { method.invoke(record) }.getOrNull() ?: continue
            scalarValue(raw)?.let { return it }
        }
        return null
    }

    /**
     * Returns a number as is; otherwise tries the preferred unit getter, then the known quantity
     * getters in listed order, then recurses into any getter. Depth 2 bounds the search to the
     * object, its getters and their getters.
     */
    private fun scalarValue(value: Any, depth: Int = 0, unitGetter: String? = null): Double? {
        if (value is Number) return value.toDouble()
        if (depth >= 2) return null
        val quantityMethods = setOf(
            "getKilocalories", "getKilocaloriesPerDay", "getInKilocalories", "getInKilocaloriesPerDay",
            "getMeters", "getInMeters", "getKilograms", "getInKilograms", "getCelsius",
            "getInCelsius", "getLiters", "getInLiters", "getMetersPerSecond", "getInMetersPerSecond",
            "getWatts", "getInWatts",
            "getMillimetersOfMercury", "getInMillimetersOfMercury", "getMillimolesPerLiter",
            "getInMillimolesPerLiter", "getMilligramsPerDeciliter", "getInMilligramsPerDeciliter",
            "getGrams", "getValue"
        )
        (listOfNotNull(unitGetter) + quantityMethods).firstNotNullOfOrNull { name -> value.javaClass.methods.firstOrNull { it.parameterCount == 0 && it.name == name } }
            ?.let { method -> runCatching { method.invoke(value) }.getOrNull() as? Number }
            ?.let { return it.toDouble() }
        // Class.getMethods has no defined order, so in this fallback whichever numeric getter
        // comes first is used.
        return value.javaClass.methods.asSequence()
            .filter { it.parameterCount == 0 && it.name.startsWith("get") && it.name !in setOf("getClass", "getTime") }
            .mapNotNull { method -> runCatching { method.invoke(value) }.getOrNull() }
            .mapNotNull { nested -> scalarValue(nested, depth + 1, unitGetter) }
            .firstOrNull()
    }

    @Suppress("UNCHECKED_CAST")
    private fun listProperty(record: Record, name: String): List<Any?>? =
        runCatching {
            record.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 }
                ?.invoke(record) as? List<Any?>
        }.getOrNull()

    private fun objectInstantProperty(value: Any, name: String): Instant? =
        runCatching {
            value.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 }
                ?.invoke(value) as? Instant
        }.getOrNull()

    /**
     * Metadata is built only on request; a null clientRecordId becomes an empty string.
     */
    private fun recordMetadata(record: Record, includeMetadata: Boolean): Map<String, String>? =
        if (!includeMetadata) null else mapOf(
            "recordingMethod" to record.metadata.recordingMethod.toString(),
            "lastModifiedTime" to record.metadata.lastModifiedTime.toString(),
            "clientRecordId" to (record.metadata.clientRecordId ?: "")
        )

    private fun instantProperty(record: Record, name: String): Instant? =
        runCatching {
            record.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 }
                ?.invoke(record) as? Instant
        }.getOrNull()

    /**
     * Every key is always written, with JSON null for absent values, so each item has the same
     * shape.
     */
    private fun normalizedJson(item: Normalized): JSONObject =
        JSONObject().apply {
            put("id", item.id)
            put("type", item.type)
            put("startDate", item.start?.toString() ?: JSONObject.NULL)
            put("endDate", item.end?.toString() ?: JSONObject.NULL)
            put("value", item.value ?: JSONObject.NULL)
            put("textValue", item.text ?: JSONObject.NULL)
            put("unit", item.unit ?: JSONObject.NULL)
            put("source", item.source ?: JSONObject.NULL)
            put("metadata", item.metadata?.let { JSONObject(it) } ?: JSONObject.NULL)
            put("truncated", item.truncated)
        }

    /**
     * partial is true whenever at least one warning is present.
     */
    private fun pageJson(items: List<JSONObject>, nextCursor: String?, warnings: List<JSONObject>): String =
        bounded(
            JSONObject().apply {
                put("schemaVersion", 1)
                put("platform", PLATFORM)
                put("items", JSONArray(items))
                put("nextCursor", nextCursor ?: JSONObject.NULL)
                put("warnings", JSONArray(warnings))
                put("partial", warnings.isNotEmpty())
            }.toString()
        )

    /**
     * Renders the page and, while it exceeds 256 KiB, retries with three quarters as many rows
     * (200, 150, 112, 84 …) and adds a payload_page_reduced warning. The next cursor is recomputed
     * from the reduced count, so the rows left out start the next page.
     */
    private fun boundedSamplePageJson(
        context: Context,
        selected: List<Normalized>,
        totalCount: Int,
        offset: Int,
        page: Int,
        hash: String,
        warnings: List<JSONObject>
    ): String {
        var count = selected.size
        var shrunk = false
        while (true) {
            val rendered = selected.take(count)
            val next = offset + count
            val nextCursor = if (next < totalCount) makeCursor(context, hash, next, page + 1) else null
            val pageWarnings =
                if (shrunk) warnings + warning("payload_page_reduced", null, "The page stopped early to remain within the 256 KiB device-tool limit.")
                else warnings
            val json = JSONObject().apply {
                put("schemaVersion", 1)
                put("platform", PLATFORM)
                put("items", JSONArray(rendered.map { normalizedJson(it) }))
                put("nextCursor", nextCursor ?: JSONObject.NULL)
                put("warnings", JSONArray(pageWarnings))
                put("partial", pageWarnings.isNotEmpty())
            }.toString()
            if (json.toByteArray(Charsets.UTF_8).size <= 256 * 1024) return json
            // A single row that alone exceeds the limit fails with payload_too_large.
            require(count > 1) { "payload_too_large" }
            // With count 2 this gives 1, and the maxOf keeps it from reaching 0.
            count = maxOf(1, count * 3 / 4)
            shrunk = true
        }
    }

    /**
     * Messages are cut to 512 characters; type is JSON null for warnings not tied to a type.
     */
    private fun warning(code: String, type: String?, message: String): JSONObject =
        JSONObject().apply {
            put("code", code)
            put("type", type ?: JSONObject.NULL)
            put("message", message.take(512))
        }

    /**
     * Types listed in the feature table are supported only when the client reports that feature as
     * available; any other type is supported exactly when its class name maps to a record class.
     */
    private fun isSupported(client: HealthConnectClient, descriptor: HealthDataDescriptor): Boolean {
        // Health Connect feature ids for types that need a feature check.
        val feature = when (descriptor.recordClassName) {
            "SkinTemperatureRecord" -> 2
            "MindfulnessSessionRecord" -> 5
            "ActivityIntensityRecord" -> 7
            "PlannedExerciseSessionRecord" -> 3
            "MedicalResource" -> 6
            else -> null
        }
        if (feature != null) {
            // 2 is the "feature available" status.
            return client.features.getFeatureStatus(feature) == 2
        }
        return recordType(descriptor.recordClassName) != null
    }

    /**
     * Maps registry class names to record classes. An unknown name returns null, which makes
     * isSupported false and makes readNormalized skip the type.
     */
    private fun recordType(name: String?): KClass<out Record>? = when (name) {
        "StepsRecord" -> StepsRecord::class
        "ExerciseSessionRecord" -> ExerciseSessionRecord::class
        "SleepSessionRecord" -> SleepSessionRecord::class
        "HeartRateRecord" -> HeartRateRecord::class
        "DistanceRecord" -> DistanceRecord::class
        "ActiveCaloriesBurnedRecord" -> ActiveCaloriesBurnedRecord::class
        "TotalCaloriesBurnedRecord" -> TotalCaloriesBurnedRecord::class
        "StepsCadenceRecord" -> StepsCadenceRecord::class
        "SpeedRecord" -> SpeedRecord::class
        "PowerRecord" -> PowerRecord::class
        "HydrationRecord" -> HydrationRecord::class
        "NutritionRecord" -> NutritionRecord::class
        "HeartRateVariabilityRmssdRecord" -> HeartRateVariabilityRmssdRecord::class
        "OxygenSaturationRecord" -> OxygenSaturationRecord::class
        "RestingHeartRateRecord" -> RestingHeartRateRecord::class
        "RespiratoryRateRecord" -> RespiratoryRateRecord::class
        "Vo2MaxRecord" -> Vo2MaxRecord::class
        "BloodPressureRecord" -> BloodPressureRecord::class
        "BloodGlucoseRecord" -> BloodGlucoseRecord::class
        "BodyTemperatureRecord" -> BodyTemperatureRecord::class
        "SkinTemperatureRecord" -> SkinTemperatureRecord::class
        "BasalBodyTemperatureRecord" -> BasalBodyTemperatureRecord::class
        "WeightRecord" -> WeightRecord::class
        "HeightRecord" -> HeightRecord::class
        "BodyFatRecord" -> BodyFatRecord::class
        "LeanBodyMassRecord" -> LeanBodyMassRecord::class
        "BoneMassRecord" -> BoneMassRecord::class
        "BodyWaterMassRecord" -> BodyWaterMassRecord::class
        "BasalMetabolicRateRecord" -> BasalMetabolicRateRecord::class
        "FloorsClimbedRecord" -> FloorsClimbedRecord::class
        "ElevationGainedRecord" -> ElevationGainedRecord::class
        "WheelchairPushesRecord" -> WheelchairPushesRecord::class
        "PlannedExerciseSessionRecord" -> PlannedExerciseSessionRecord::class
        "MindfulnessSessionRecord" -> MindfulnessSessionRecord::class
        "MenstruationPeriodRecord" -> MenstruationPeriodRecord::class
        "MenstruationFlowRecord" -> MenstruationFlowRecord::class
        "IntermenstrualBleedingRecord" -> IntermenstrualBleedingRecord::class
        "CervicalMucusRecord" -> CervicalMucusRecord::class
        "OvulationTestRecord" -> OvulationTestRecord::class
        "SexualActivityRecord" -> SexualActivityRecord::class
        "CyclingPedalingCadenceRecord" -> CyclingPedalingCadenceRecord::class
        "ActivityIntensityRecord" -> ActivityIntensityRecord::class
        else -> null
    }

    // Health Connect medical resource type ids.
    private fun medicalType(id: String): Int? = when (id) {
        "medical_allergy" -> 2
        "medical_condition" -> 7
        "medical_lab_result" -> 6
        "medical_medication" -> 9
        "medical_procedure" -> 8
        "medical_vital_sign" -> 5
        "medical_visit" -> 12
        "medical_vaccine" -> 1
        "medical_pregnancy" -> 3
        else -> null
    }

    /**
     * Looks up, or on first use generates, an HMAC-SHA256 key under a per-package alias.
     * Synchronization keeps two threads in this process from generating the key at the same time.
     */
    @Synchronized
    private fun cursor(context: Context): HealthCursorCodec {
        val alias = "${context.packageName}.health.cursor.hmac.v1"
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = (keyStore.getKey(alias, null) as? SecretKey)
            ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
                .apply {
                    init(
                        KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .build()
                    )
                }
                .generateKey()
        return HealthCursorCodec(key)
    }

    /**
     * A blank token gives offset 0. Otherwise decode failures become invalid_cursor, and the
     * schema version, catalog revision and query hash must all match the current query.
     */
    private fun cursorOffset(context: Context, token: String, hash: String): Int {
        if (token.isBlank()) return 0
        val state = runCatching { cursor(context).decode(token) }
            .getOrElse { error("invalid_cursor") }
        require(
            state.schemaVersion == 1 &&
                state.catalogRevision == 3 &&
                state.queryHash == hash
        ) { "invalid_cursor" }
        // For example, a cursor made 25 hours ago is 90,000,000 ms old, which is at least
        // 86,400,000, so it fails with cursor_expired.
        require(System.currentTimeMillis() - state.createdAtMillis < CURSOR_MAX_AGE_MILLIS) { "cursor_expired" }
        return state.offset
    }

    private fun makeCursor(context: Context, hash: String, offset: Int, page: Int): String =
        cursor(context).encode(
            HealthCursorState(
                schemaVersion = 1,
                catalogRevision = 3,
                queryHash = hash,
                offset = offset,
                page = page,
                createdAtMillis = System.currentTimeMillis()
            )
        )

    /**
     * The guard keeps offset + pageLimit + 1 within Int range; for example, offset 400 and limit
     * 200 give 601.
     */
    private fun fetchLimit(offset: Int, pageLimit: Int): Int {
        require(offset >= 0 && pageLimit > 0 && offset <= Int.MAX_VALUE - 1 - pageLimit) {
            "invalid_cursor"
        }
        return offset + pageLimit + 1
    }

    /**
     * Unreadable tokens fall back to page 1; cursorOffset has already rejected such tokens by the
     * time samples, query or export reach this.
     */
    private fun decodeCursorPage(context: Context, token: String): Int =
        if (token.isBlank()) 1 else runCatching { cursor(context).decode(token).page }.getOrDefault(1)

    /**
     * Type ids are sorted and dates are hashed as parsed instants, so type order and equivalent
     * date spellings give the same hash.
     */
    private fun queryHash(kind: String, request: Request, extra: String): String =
        sha256(
            listOf(
                kind, request.types.map { it.id }.sorted().joinToString(","),
                request.start.toString(), request.end.toString(), extra
            ).joinToString("|")
        )

    /**
     * Tries a full ISO instant first, then a plain ISO date taken at midnight in the device zone;
     * any other input gives null.
     */
    private fun parseDate(value: String): Instant? =
        runCatching { Instant.parse(value) }.getOrElse {
            runCatching {
                LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE)
                    .atStartOfDay(ZoneId.systemDefault())
                    .toInstant()
            }.getOrNull()
        }

    /**
     * Works in the device's default zone, so a zone change moves bucket edges. Weeks start on
     * Monday, so a Wednesday at 15:40 falls in the bucket starting Monday 00:00.
     */
    private fun bucketStart(instant: Instant, interval: String): Instant {
        val local = instant.atZone(ZoneId.systemDefault())
        return when (interval) {
            "hour" -> local.truncatedTo(ChronoUnit.HOURS)
            "day" -> local.toLocalDate().atStartOfDay(local.zone)
            "week" -> local.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .toLocalDate().atStartOfDay(local.zone)
            else -> local.withDayOfMonth(1).toLocalDate().atStartOfDay(local.zone)
        }.toInstant()
    }

    /**
     * Zoned arithmetic gives daylight-saving days of 23 or 25 hours and months of their true
     * length.
     */
    private fun bucketEnd(start: Instant, interval: String): Instant {
        val local = start.atZone(ZoneId.systemDefault())
        return when (interval) {
            "hour" -> local.plusHours(1)
            "day" -> local.plusDays(1)
            "week" -> local.plusWeeks(1)
            else -> local.plusMonths(1)
        }.toInstant()
    }

    /**
     * A null array gives an empty list, and blank entries are dropped, so [" ", "steps"] yields
     * [steps].
     */
    private fun JSONArray?.strings(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { optString(it).takeIf(String::isNotBlank) }
    }

    /**
     * Lowercase hex, 64 characters; callers take prefixes of 20 or 32.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Returns null unless the SDK reports available, and callers map null to unsupported or
     * health_unavailable.
     */
    private fun client(context: Context): HealthConnectClient? =
        if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) {
            HealthConnectClient.getOrCreate(context)
        } else null

    /**
     * Measures UTF-8 bytes, not characters, against 256 × 1024 = 262,144.
     */
    private fun bounded(value: String): String {
        require(value.toByteArray(Charsets.UTF_8).size <= 256 * 1024) { "payload_too_large" }
        return value
    }

    private data class Request(
        val types: List<HealthDataDescriptor>,
        val start: Instant,
        val end: Instant
    )

    /**
     * One output row. start and end are null for medical rows; value is null when no scalar was
     * found; text holds the projected fields or the raw medical data.
     */
    private data class Normalized(
        val id: String,
        val type: String,
        val start: Instant?,
        val end: Instant?,
        val value: Double?,
        val text: String?,
        val unit: String?,
        val source: String?,
        val metadata: Map<String, String>? = null,
        val truncated: Boolean = false
    )

    /**
     * Capped JSON text of a record's extra accessors, plus whether anything was cut.
     */
    private data class Projection(
        val text: String,
        val truncated: Boolean
    )

    /**
     * Rows from every readable type, together with one warning per type that was skipped or
     * failed.
     */
    private data class ReadResult(
        val items: List<Normalized>,
        val warnings: List<JSONObject>
    )
}
