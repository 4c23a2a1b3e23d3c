/*
 * Registers every device tool the language model may call as a ToolDef. Each pairs the name,
 * description and parameter list shown to the model with a suspend lambda that reads a JSONObject
 * of arguments and forwards them to DeviceSkillExecutor or AndroidHealthTools. The list is built
 * once when the object is initialized. byName indexes it so find can resolve a called tool name,
 * and defsForSkill groups definitions by DeviceSkillId. toJson renders one definition as the
 * schema object for the model, and dispatch is later invoked with a Context and the model's
 * arguments to produce a String result.
 */
package com.belmevo.app.ui.skills

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Metadata + dispatcher for device skill tools.
 *
 * Each tool definition tells two things:
 * 1. What the LLM sees (name, description, parameter schema)
 * 2. How the tool gets executed when the LLM calls it
 *
 * To add a new tool: add an entry here + corresponding executor in DeviceSkillExecutor.
 */
object DeviceToolDefs {

    /**
     * One callable tool. name is the lookup key for find, so it must be unique across the list.
     * The shown dispatch lambdas read args directly rather than consulting parameters, so defaults
     * and bounds live in each lambda. For example, health_steps_history turns a missing or
     * non-numeric days into 7 through optInt's fallback, then coerces it to 1..400 (0 becomes 1,
     * 1000 becomes 400). A required string that is absent or blank throws IllegalArgumentException
     * before any executor is called, while optional strings become null when blank.
     */
    data class ToolDef(
        val name: String,
        val skill: DeviceSkillId,
        val description: String,
        val parameters: List<ToolParam>,
        val dispatch: suspend (Context, JSONObject) -> String,
    )

    /**
     * Schema for one argument. type is a plain schema type string ("string", "number", "boolean"
     * or "array"). required defaults to true, so only optional parameters pass required = false.
     * itemsType is set only for array parameters and names the element type. An empty description
     * means none is emitted by toJson.
     */
    data class ToolParam(
        val name: String,
        val type: String,
        val required: Boolean = true,
        val description: String = "",
        val itemsType: String? = null,
    )

    /** All registered tool definitions. */
    val all: List<ToolDef> = listOf(
        // Calendar
        ToolDef("calendar_today", DeviceSkillId.CALENDAR,
            "Get today's calendar events",
            emptyList()) { ctx, _ -> DeviceSkillExecutor.calendarToday(ctx) },

        ToolDef("calendar_upcoming", DeviceSkillId.CALENDAR,
            "Get upcoming events for the next N days",
            listOf(ToolParam("days", "number", required = false, description = "Number of days to look ahead (default 7)")),
        ) { ctx, args -> DeviceSkillExecutor.calendarUpcoming(ctx, args.optInt("days", 7)) },

        ToolDef("calendar_add_event", DeviceSkillId.CALENDAR,
            "Create a new calendar event",
            listOf(
                ToolParam("title", "string", description = "Event title"),
                ToolParam("startDate", "string", description = "Start date in ISO 8601 format"),
                ToolParam("endDate", "string", required = false, description = "End date in ISO 8601 format (default: 1 hour after start)"),
            ),
        ) { ctx, args ->
            DeviceSkillExecutor.calendarAddEvent(ctx,
                args.optString("title").takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Missing title"),
                args.optString("startDate").takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Missing startDate"),
                args.optString("endDate").takeIf { it.isNotBlank() },
            )
        },

        // Reminders
        ToolDef("reminders_list", DeviceSkillId.REMINDERS,
            "List incomplete reminders",
            emptyList()) { ctx, _ -> DeviceSkillExecutor.remindersList(ctx) },

        ToolDef("reminders_add", DeviceSkillId.REMINDERS,
            "Add a new reminder",
            listOf(
                ToolParam("title", "string", description = "Reminder title"),
                ToolParam("dueDate", "string", required = false, description = "Due date in ISO 8601 format"),
            ),
        ) { ctx, args ->
            DeviceSkillExecutor.remindersAdd(ctx,
                args.optString("title").takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Missing title"),
                args.optString("dueDate").takeIf { it.isNotBlank() },
            )
        },

        ToolDef("reminders_complete", DeviceSkillId.REMINDERS,
            "Mark a reminder as completed",
            listOf(ToolParam("title", "string", description = "Title of the reminder to complete")),
        ) { ctx, args ->
            DeviceSkillExecutor.remindersComplete(ctx,
                args.optString("title").takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Missing title"),
            )
        },

        // Contacts
        ToolDef("contacts_search", DeviceSkillId.CONTACTS,
            "Search contacts by name",
            listOf(ToolParam("query", "string", description = "Name to search for")),
        ) { ctx, args ->
            DeviceSkillExecutor.contactsSearch(ctx,
                args.optString("query").takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Missing query"),
            )
        },

        ToolDef("contacts_get_phone", DeviceSkillId.CONTACTS,
            "Get a contact's phone number",
            listOf(ToolParam("name", "string", description = "Contact name")),
        ) { ctx, args ->
            DeviceSkillExecutor.contactsGetPhone(ctx,
                args.optString("name").takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Missing name"),
            )
        },

        // Location
        ToolDef("location_current", DeviceSkillId.LOCATION,
            "Get the user's current GPS coordinates",
            emptyList()) { ctx, _ -> DeviceSkillExecutor.locationCurrent(ctx) },

        // Health
        ToolDef("health_today_summary", DeviceSkillId.HEALTH,
            "Get today's health summary: steps, active calories, heart rate, walking distance",
            emptyList()) { ctx, _ -> DeviceSkillExecutor.healthTodaySummary(ctx) },
        ToolDef("health_steps_history", DeviceSkillId.HEALTH,
            "Get daily step counts for the last N days",
            listOf(ToolParam("days", "number", required = false, description = "Number of days (default 7, max 400; use health_query for longer ranges)")),
        ) { ctx, args -> DeviceSkillExecutor.healthStepsHistory(ctx, args.optInt("days", 7).coerceIn(1, 400)) },
        ToolDef("health_sleep", DeviceSkillId.HEALTH,
            "Get last night's sleep data including duration and sleep stages",
            emptyList()) { ctx, _ -> DeviceSkillExecutor.healthSleep(ctx) },

        ToolDef("health_catalog", DeviceSkillId.HEALTH,
            "List health data types supported by the phone, including units and availability",
            listOf(ToolParam("family", "string", required = false, description = "Optional health family filter"),
                ToolParam("supportedOnly", "boolean", required = false, description = "Return only supported types"))) { ctx, args ->
            AndroidHealthTools.catalog(ctx, args)
        },
        ToolDef("health_query", DeviceSkillId.HEALTH,
            "Query long-term aggregated health trends over an arbitrary date range",
            listOf(
                ToolParam("types", "array", description = "Health type identifiers from health_catalog", itemsType = "string"),
                ToolParam("startDate", "string", description = "Inclusive ISO 8601 start date or timestamp"),
                ToolParam("endDate", "string", description = "Exclusive ISO 8601 end date or timestamp"),
                ToolParam("interval", "string", description = "hour, day, week, or month"),
                ToolParam("aggregation", "string", required = false, description = "automatic, sum, average, minimum, maximum, or latest"),
                ToolParam("cursor", "string", required = false, description = "Opaque continuation cursor"),
                ToolParam("limit", "number", required = false, description = "Maximum aggregate buckets for this page"),
            )) { ctx, args -> AndroidHealthTools.query(ctx, args) },
        ToolDef("health_samples", DeviceSkillId.HEALTH,
            "Read paginated raw health samples over an arbitrary date range",
            listOf(
                ToolParam("types", "array", description = "Health type identifiers from health_catalog", itemsType = "string"),
                ToolParam("startDate", "string", description = "Inclusive ISO 8601 start date or timestamp"),
                ToolParam("endDate", "string", description = "Exclusive ISO 8601 end date or timestamp"),
                ToolParam("cursor", "string", required = false, description = "Opaque continuation cursor"),
                ToolParam("limit", "number", required = false, description = "Maximum raw samples for this page"),
                ToolParam("includeMetadata", "boolean", required = false, description = "Include bounded metadata"),
            )) { ctx, args -> AndroidHealthTools.samples(ctx, args) },
        ToolDef("health_export", DeviceSkillId.HEALTH,
            "Export health data as bounded, paginated CSV or newline-delimited JSON",
            listOf(
                ToolParam("types", "array", required = false, description = "Health type identifiers from health_catalog", itemsType = "string"),
                ToolParam("family", "string", required = false, description = "Export supported types in this family"),
                ToolParam("startDate", "string", description = "Inclusive ISO 8601 start date or timestamp"),
                ToolParam("endDate", "string", description = "Exclusive ISO 8601 end date or timestamp"),
                ToolParam("format", "string", description = "csv or json"),
                ToolParam("mode", "string", description = "aggregate or samples"),
                ToolParam("interval", "string", required = false, description = "hour, day, week, or month"),
                ToolParam("cursor", "string", required = false, description = "Opaque continuation cursor"),
                ToolParam("limit", "number", required = false, description = "Maximum records for this page"),
            )) { ctx, args -> AndroidHealthTools.export(ctx, args) },

    )

    /**
     * Declared after all because object properties initialize top to bottom; placed above it,
     * associateBy would run while all is still null. associateBy keeps the last entry for a
     * repeated name, so a duplicate would hide an earlier definition from find while defsForSkill
     * would still return both.
     */
    private val byName: Map<String, ToolDef> = all.associateBy { it.name }

    /** Find a tool definition by name. */
    fun find(toolName: String): ToolDef? = byName[toolName]

    /** Get all tool definitions for a specific skill. */
    fun defsForSkill(skill: DeviceSkillId): List<ToolDef> = all.filter { it.skill == skill }

    /** Convert a tool definition to its JSON schema form. */
    fun toJson(def: ToolDef): JSONObject {
        // Parameters are emitted as an array in declaration order, so the model sees them in the
        // same order as listed in the ToolDef.
        val params = JSONArray()
        for (param in def.parameters) {
            val p = JSONObject()
            p.put("name", param.name)
            p.put("type", param.type)
            // Only the optional case is written, so an absent "required" key means the parameter
            // is required. For example, days becomes
            // {"name":"days","type":"number","required":false,"description":"..."}, whereas title
            // has no required key.
            if (!param.required) p.put("required", false)
            // Skips the key entirely for parameters built without a description instead of sending
            // an empty string.
            if (param.description.isNotEmpty()) p.put("description", param.description)
            // Wraps the element type in its own object. types from health_query therefore renders
            // as {"name":"types","type":"array","description":"...","items":{"type":"string"}}.
            param.itemsType?.let { p.put("items", JSONObject().put("type", it)) }
            params.put(p)
        }
        // The result has exactly three keys: name, description and parameters. Tools declared with
        // emptyList(), such as calendar_today or location_current, still get a parameters key
        // holding an empty array rather than having it left out.
        return JSONObject().apply {
            put("name", def.name)
            put("description", def.description)
            put("parameters", params)
        }
    }
}
