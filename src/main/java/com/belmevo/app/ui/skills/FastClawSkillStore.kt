/*
 * Keeps installed skills as JSON files in the app's files directory, one sub-directory per skill
 * id, and builds the payload used to sync them. install turns a GitHub page URL into
 * raw.githubusercontent.com candidates, downloads and parses skill.json, and validates it against
 * the installed list. It then writes skill.json verbatim, a fresh meta.json and a config.json
 * holding the declared defaults. loadAll reads those directories back, while setEnabled, setConfig
 * and markSynced rewrite the files and return copies, so callers must keep the returned skills as
 * their current state. syncPayload keeps enabled, configured skills and substitutes config values
 * into tool URLs, headers and bodies.
 */
package com.belmevo.app.ui.skills

import android.content.Context
import android.net.Uri
import com.belmevo.app.data.remote.serverOverride
import com.belmevo.app.util.L10n
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages FastClaw skill persistence under `filesDir/fastclaw_skills/`. Each skill lives in its
 * own sub-directory with skill.json, meta.json, and optional config.json. All skill files live
 * inside the app's private storage.
 */
class FastClawSkillStore(private val context: Context) {

    /**
     * One client serves every download made by install, with a 15 second connect timeout and a 20
     * second read timeout; serverOverride is applied to the builder before build.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .serverOverride()
        .build()

    /**
     * Ids become directory names and must be 3 to 50 letters, digits or hyphens for the whole
     * string: "weather-api" passes, while "ab" and "my_skill" fail.
     */
    private val idPattern = Regex("^[a-zA-Z0-9-]{3,50}$")
    /**
     * Exactly three dot-separated numeric parts: "1.2.3" passes, while "1.2" and "v1.2.3" fail.
     */
    private val semverPattern = Regex("^\\d+\\.\\d+\\.\\d+$")
    /**
     * Tool names need at least one character, and only letters, digits and underscores are
     * allowed.
     */
    private val toolNamePattern = Regex("^[a-zA-Z0-9_]+$")

    /**
     * Every read and write goes through here, so the root directory is created on first use;
     * mkdirs returning false because it already exists is ignored.
     */
    private fun getSkillsDir(): File {
        val dir = File(context.filesDir, "fastclaw_skills")
        dir.mkdirs()
        return dir
    }

    // ═══════════════════════════════════════════════════════════
    //  Load
    // ═══════════════════════════════════════════════════════════

    /** Read every sub-directory under fastclaw_skills/ and parse skill + meta + config. */
    fun loadAll(): List<InstalledFastClawSkill> {
        val dir = getSkillsDir()
        // listFiles yields null when the directory cannot be listed, which gives an empty result;
        // plain files under the root are skipped by the filter.
        val subdirs = dir.listFiles { f -> f.isDirectory } ?: return emptyList()
        val results = mutableListOf<InstalledFastClawSkill>()
        for (subdir in subdirs) {
            val skillFile = File(subdir, "skill.json")
            val metaFile = File(subdir, "meta.json")
            // A directory missing either required file is ignored without error.
            if (!skillFile.exists() || !metaFile.exists()) continue
            // Skills with an unreadable definition or meta are skipped; a broken config falls back to empty
            val definition = runCatching { parseDefinition(JSONObject(skillFile.readText())) }.getOrNull() ?: continue
            val meta = runCatching { parseMeta(JSONObject(metaFile.readText())) }.getOrNull() ?: continue
            val config = runCatching {
                val configFile = File(subdir, "config.json")
                // A missing config.json gives an empty map instead of dropping the skill.
                if (configFile.exists()) parseStringMap(JSONObject(configFile.readText())) else emptyMap()
            }.getOrDefault(emptyMap())
            results.add(InstalledFastClawSkill(definition = definition, config = config, meta = meta))
        }
        // sortBy is stable and ascending, so the oldest install comes first whatever order
        // listFiles returned.
        results.sortBy { it.meta.installedAtMs }
        return results
    }

    // ═══════════════════════════════════════════════════════════
    //  Install
    // ═══════════════════════════════════════════════════════════

    /**
     * Fetch skill.json from a GitHub URL, validate, and persist to local storage.
     * Throws [FastClawSkillInstallException] on any validation failure.
     */
    suspend fun install(
        githubUrl: String,
        existing: List<InstalledFastClawSkill>,
    ): InstalledFastClawSkill = withContext(Dispatchers.IO) {
        // A URL that is not a GitHub repository URL fails here, before any network call.
        val rawUrls = parseGitHubUrl(githubUrl)
        // The raw text is kept alongside the parsed definition so that skill.json on disk is
        // byte-for-byte what was downloaded.
        val (rawJson, parsed) = fetchSkillJson(rawUrls)

        // Validation runs before anything is written, so a rejected skill leaves no directory
        // behind.
        validate(parsed, existing)

        // The directory is named by the validated id, the same key the duplicate check and loadAll
        // rely on.
        val skillDir = File(getSkillsDir(), parsed.id)
        skillDir.mkdirs()

        // Save skill.json as-is
        File(skillDir, "skill.json").writeText(rawJson)

        // Save meta
        val now = System.currentTimeMillis()
        // Install and update times share one timestamp; syncedAtMs starts null and only markSynced
        // sets it.
        val meta = FastClawSkillMeta(
            sourceUrl = githubUrl,
            installedAtMs = now,
            updatedAtMs = now,
            syncedAtMs = null,
            enabled = true,
        )
        File(skillDir, "meta.json")
            .writeText(metaToJson(meta).toString())

        // Initialize config with defaults
        val defaultConfig = mutableMapOf<String, String>()
        // Only fields with a default get an entry: config {apiKey: no default, units: default
        // "metric"} yields {"units": "metric"}.
        for ((key, field) in parsed.config) {
            field.defaultValue?.let { defaultConfig[key] = it }
        }
        File(skillDir, "config.json")
            .writeText(stringMapToJson(defaultConfig).toString())

        // The returned skill matches exactly what was just written to disk.
        InstalledFastClawSkill(definition = parsed, config = defaultConfig, meta = meta)
    }

    // ═══════════════════════════════════════════════════════════
    //  Delete
    // ═══════════════════════════════════════════════════════════

    fun delete(skillId: String) {
        // Removes the skill directory and all of its files; a missing directory is not an error
        // and the boolean result is ignored.
        val dir = File(getSkillsDir(), skillId)
        dir.deleteRecursively()
    }

    // ═══════════════════════════════════════════════════════════
    //  Update meta
    // ═══════════════════════════════════════════════════════════

    fun setEnabled(skill: InstalledFastClawSkill, enabled: Boolean): InstalledFastClawSkill {
        // Any local change resets syncedAtMs to null, so the skill carries no sync time until
        // markSynced records one again.
        val updated = skill.meta.copy(
            syncedAtMs = null,
            enabled = enabled,
        )
        // Write failures propagate to the caller, unlike in markSynced.
        val skillDir = File(getSkillsDir(), skill.id)
        File(skillDir, "meta.json")
            .writeText(metaToJson(updated).toString())
        return skill.copy(meta = updated)
    }

    // ═══════════════════════════════════════════════════════════
    //  Save config values
    // ═══════════════════════════════════════════════════════════

    fun setConfig(skill: InstalledFastClawSkill, values: Map<String, String>): InstalledFastClawSkill {
        // The given values replace the whole config file, so keys absent from values are dropped.
        val skillDir = File(getSkillsDir(), skill.id)
        File(skillDir, "config.json")
            .writeText(stringMapToJson(values).toString())
        // Same reset as in setEnabled, because a changed config has to be synced again.
        val updateMeta = skill.meta.copy(syncedAtMs = null)
        File(skillDir, "meta.json")
            .writeText(metaToJson(updateMeta).toString())
        return skill.copy(config = values, meta = updateMeta)
    }

    // ═══════════════════════════════════════════════════════════
    //  Sync helpers
    // ═══════════════════════════════════════════════════════════

    /** Update syncedAtMs for the skills that were successfully synced. */
    fun markSynced(skills: List<InstalledFastClawSkill>, syncedIds: Set<String>): List<InstalledFastClawSkill> {
        // One timestamp is shared by every skill marked in this call.
        val now = System.currentTimeMillis()
        return skills.map { skill ->
            if (skill.id in syncedIds) {
                val updated = skill.meta.copy(syncedAtMs = now)
                // best effort
                runCatching {
                    File(File(getSkillsDir(), skill.id), "meta.json")
                        .writeText(metaToJson(updated).toString())
                }
                // Skills not in syncedIds come back unchanged, and the list order is preserved.
                skill.copy(meta = updated)
            } else skill
        }
    }

    /** Produce the skills payload for syncing enabled, fully configured skills. */
    fun syncPayload(skills: List<InstalledFastClawSkill>): JSONArray {
        val arr = JSONArray()
        for (skill in skills) {
            // Skipped skills are left out entirely rather than sent as disabled, which is why
            // "enabled" is always true below.
            if (!skill.meta.enabled || !skill.configComplete) continue
            val obj = JSONObject()
            obj.put("id", skill.definition.id)
            obj.put("name", skill.definition.name)
            obj.put("enabled", true)
            // The soul key is omitted when the definition has none.
            skill.definition.soul?.let { obj.put("soul", it) }

            // The tools key is present only when the skill declares at least one tool.
            if (skill.definition.tools.isNotEmpty()) {
                val toolsArr = JSONArray()
                for (tool in skill.definition.tools) {
                    val t = JSONObject()
                    t.put("name", tool.name)
                    t.put("description", tool.description)
                    val exec = JSONObject()
                    exec.put("type", tool.executionType)
                    exec.put("method", tool.executionMethod)
                    // Only the URL, header values and body pass through resolveTemplates; names,
                    // descriptions and parameters are sent as stored.
                    exec.put("url", resolveTemplates(tool.executionUrl, skill.config))
                    val headers = JSONObject()
                    for ((k, v) in tool.executionHeaders) {
                        headers.put(k, resolveTemplates(v, skill.config))
                    }
                    exec.put("headers", headers)
                    // A missing body is written as explicit JSON null so the key is always
                    // present.
                    exec.put("body", tool.executionBody?.let { resolveTemplates(it, skill.config) } ?: JSONObject.NULL)
                    t.put("execution", exec)
                    // The parameters key is omitted when empty, and each parameter's description
                    // is included only when set.
                    if (tool.parameters.isNotEmpty()) {
                        val params = JSONArray()
                        for (p in tool.parameters) {
                            val pj = JSONObject()
                            pj.put("name", p.name)
                            pj.put("type", p.type)
                            pj.put("required", p.required)
                            p.description?.let { pj.put("description", it) }
                            params.put(pj)
                        }
                        t.put("parameters", params)
                    }
                    toolsArr.put(t)
                }
                obj.put("tools", toolsArr)
            }
            arr.put(obj)
        }
        return arr
    }

    /**
     * Replaces each {{config.KEY}} placeholder with its value, one key at a time in map order:
     * "/v1/{{config.city}}" with city=Oslo becomes "/v1/Oslo", and placeholders for keys absent
     * from config stay as written.
     */
    private fun resolveTemplates(template: String, config: Map<String, String>): String {
        var result = template
        for ((key, value) in config) {
            result = result.replace("{{config.$key}}", value)
        }
        return result
    }

    // ═══════════════════════════════════════════════════════════
    //  Validation
    // ═══════════════════════════════════════════════════════════

    private fun validate(def: FastClawSkillDefinition, existing: List<InstalledFastClawSkill>) {
        // Checks run in a fixed order and stop at the first failure, throwing with a localized
        // message.
        if (!idPattern.matches(def.id)) {
            throw FastClawSkillInstallException(L10n.fcSkillErrInvalidId(def.id))
        }
        // Length is counted in UTF-16 chars, and an empty name passes because parseDefinition
        // defaults it to "".
        if (def.name.length > 100) {
            throw FastClawSkillInstallException(L10n.fcSkillErrNameTooLong)
        }
        // A missing version is parsed as "" and is rejected here.
        if (!semverPattern.matches(def.version)) {
            throw FastClawSkillInstallException(L10n.fcSkillErrInvalidVersion(def.version))
        }

        // Duplicate skill id
        if (existing.any { it.definition.id == def.id }) {
            throw FastClawSkillInstallException(L10n.fcSkillErrDuplicateId(def.id))
        }

        // Tool name conflicts
        val allToolNames = mutableMapOf<String, String>() // toolName → skillId
        // Maps each installed tool name to its owning skill id; if two installed skills share a
        // name, the later one is reported.
        for (s in existing) {
            for (t in s.definition.tools) allToolNames[t.name] = s.definition.id
        }
        for (t in def.tools) {
            if (!toolNamePattern.matches(t.name)) {
                throw FastClawSkillInstallException(L10n.fcSkillErrInvalidToolName(t.name))
            }
            if (!t.executionUrl.lowercase().startsWith("https://")) {
                throw FastClawSkillInstallException(L10n.fcSkillErrInsecureUrl(t.executionUrl))
            }
            val conflict = allToolNames[t.name]
            if (conflict != null) {
                throw FastClawSkillInstallException(L10n.fcSkillErrDuplicateTool(t.name, conflict))
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  GitHub URL parsing
    // ═══════════════════════════════════════════════════════════

    private fun parseGitHubUrl(urlStr: String): List<String> {
        // A thrown exception and a null result both end in the same invalid-GitHub error.
        val uri = try {
            Uri.parse(urlStr)
        } catch (_: Throwable) {
            null
        } ?: throw FastClawSkillInstallException(L10n.fcSkillErrInvalidGitHub)
        // A string without a scheme, such as "github.com/a/b", parses with a null host and is
        // rejected.
        if (uri.host !in setOf("github.com", "www.github.com")) {
            throw FastClawSkillInstallException(L10n.fcSkillErrInvalidGitHub)
        }
        // Empty segments are dropped, so trailing or doubled slashes do not affect parsing.
        val parts = uri.pathSegments.filter { it.isNotEmpty() }
        if (parts.size < 2) {
            throw FastClawSkillInstallException(L10n.fcSkillErrInvalidGitHub)
        }
        val owner = parts[0]
        val repo = parts[1]
        var branch: String? = null
        var subPath = ""

        // A path such as /acme/tools/tree/dev/skills/weather gives owner acme, repo tools, branch
        // dev and subPath "skills/weather".
        if (parts.size >= 4 && parts[2] == "tree") {
            branch = parts[3]
            subPath = if (parts.size > 4) parts.subList(4, parts.size).joinToString("/") else ""
        }

        // Without a /tree/ segment the rest of the path is ignored, and "main" is tried before
        // "master".
        return if (branch != null) {
            listOf(buildRawUrl(owner, repo, subPath, branch))
        } else {
            listOf(
                buildRawUrl(owner, repo, subPath, "main"),
                buildRawUrl(owner, repo, subPath, "master"),
            )
        }
    }

    private fun buildRawUrl(owner: String, repo: String, subPath: String, branch: String): String {
        // For the example above this gives
        // raw.githubusercontent.com/acme/tools/dev/skills/weather/skill.json.
        val base = if (subPath.isNotEmpty()) "$owner/$repo/$branch/$subPath" else "$owner/$repo/$branch"
        return "https://raw.githubusercontent.com/$base/skill.json"
    }

    private fun fetchSkillJson(rawUrls: List<String>): Pair<String, FastClawSkillDefinition> {
        // This message is thrown if every candidate returns 404 or an empty body and nothing else
        // overwrote it.
        var lastError = L10n.fcSkillErrNotFound
        for (url in rawUrls) {
            // A network exception records its message and moves on to the next candidate URL.
            val response = try {
                val request = Request.Builder().url(url).get().build()
                httpClient.newCall(request).execute()
            } catch (e: Throwable) {
                lastError = L10n.fcSkillErrNetwork(e.message ?: "")
                continue
            }
            // use closes the response on every path; return@use only leaves the lambda so the loop
            // continues, while the plain return exits fetchSkillJson.
            response.use { resp ->
                if (resp.code == 404) return@use
                if (!resp.isSuccessful) {
                    lastError = L10n.fcSkillErrNetwork("HTTP ${resp.code}")
                    return@use
                }
                val body = resp.body?.string() ?: return@use
                val parsed = try {
                    parseDefinition(JSONObject(body))
                } catch (_: Throwable) {
                    // A body that is not a valid definition aborts at once without trying the
                    // remaining URLs.
                    throw FastClawSkillInstallException(L10n.fcSkillErrInvalidFormat)
                }
                return Pair(body, parsed)
            }
        }
        throw FastClawSkillInstallException(lastError)
    }

    // ═══════════════════════════════════════════════════════════
    //  JSON parsing
    // ═══════════════════════════════════════════════════════════

    private fun parseDefinition(json: JSONObject): FastClawSkillDefinition {
        // Missing id, tool name, tool execution, or parameter name or type makes a get call throw
        // JSONException; every other key falls back to a default.
        val tools = mutableListOf<FastClawSkillTool>()
        val toolsArr = json.optJSONArray("tools")
        if (toolsArr != null) {
            for (i in 0 until toolsArr.length()) {
                val tj = toolsArr.getJSONObject(i)
                val execution = tj.getJSONObject("execution")
                val params = mutableListOf<FastClawSkillToolParam>()
                val paramsArr = tj.optJSONArray("parameters")
                if (paramsArr != null) {
                    for (j in 0 until paramsArr.length()) {
                        val pj = paramsArr.getJSONObject(j)
                        params.add(FastClawSkillToolParam(
                            name = pj.getString("name"),
                            type = pj.getString("type"),
                            required = pj.optBoolean("required", false),
                            description = pj.optStringOrNull("description"),
                        ))
                    }
                }
                val headers = mutableMapOf<String, String>()
                val hdrs = execution.optJSONObject("headers")
                if (hdrs != null) {
                    val keys = hdrs.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        headers[k] = hdrs.getString(k)
                    }
                }
                tools.add(FastClawSkillTool(
                    name = tj.getString("name"),
                    description = tj.optString("description", ""),
                    parameters = params,
                    executionType = execution.optString("type", "http"),
                    executionMethod = execution.optString("method", "GET"),
                    executionUrl = execution.optString("url", ""),
                    executionHeaders = headers,
                    executionBody = execution.optStringOrNull("body"),
                ))
            }
        }

        val config = mutableMapOf<String, FastClawSkillConfigField>()
        val confObj = json.optJSONObject("config")
        if (confObj != null) {
            val keys = confObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Every config entry must be a JSON object, or parsing fails.
                val fj = confObj.getJSONObject(k)
                config[k] = FastClawSkillConfigField(
                    required = fj.optBoolean("required", false),
                    description = fj.optString("description", ""),
                    hint = fj.optStringOrNull("hint"),
                    defaultValue = fj.optStringOrNull("default"),
                )
            }
        }

        return FastClawSkillDefinition(
            id = json.getString("id"),
            name = json.optString("name", ""),
            description = json.optString("description", ""),
            version = json.optString("version", ""),
            author = json.optString("author", ""),
            soul = json.optStringOrNull("soul"),
            tools = tools,
            config = config,
        )
    }

    /**
     * Missing timestamps default to the time of reading, so they can differ between loads.
     */
    private fun parseMeta(json: JSONObject): FastClawSkillMeta = FastClawSkillMeta(
        sourceUrl = json.optString("sourceUrl", ""),
        installedAtMs = json.optLong("installedAtMs", System.currentTimeMillis()),
        updatedAtMs = json.optLong("updatedAtMs", System.currentTimeMillis()),
        syncedAtMs = if (json.has("syncedAtMs") && !json.isNull("syncedAtMs")) json.getLong("syncedAtMs") else null,
        enabled = json.optBoolean("enabled", true),
    )

    private fun metaToJson(meta: FastClawSkillMeta): JSONObject = JSONObject().apply {
        put("sourceUrl", meta.sourceUrl)
        put("installedAtMs", meta.installedAtMs)
        put("updatedAtMs", meta.updatedAtMs)
        // A null sync time is written as JSON null, which parseMeta reads back as null.
        put("syncedAtMs", meta.syncedAtMs ?: JSONObject.NULL)
        put("enabled", meta.enabled)
    }

    /**
     * Reads config.json, whose values are expected to be strings under getString.
     */
    private fun parseStringMap(json: JSONObject): Map<String, String> {
        val map = mutableMapOf<String, String>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            map[k] = json.getString(k)
        }
        return map
    }

    /**
     * Writes each entry as a string property, the form parseStringMap reads back.
     */
    private fun stringMapToJson(map: Map<String, String>): JSONObject = JSONObject().apply {
        for ((k, v) in map) put(k, v)
    }

    // ── JSON extension helpers ──

    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) getString(key) else null
}
