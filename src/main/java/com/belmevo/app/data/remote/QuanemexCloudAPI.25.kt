package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.CCCommand
import com.belmevo.app.data.model.CCDirChild
import com.belmevo.app.data.model.CCFilePreview
import com.belmevo.app.data.model.CCSkill
import com.belmevo.app.data.model.CCSkillsCatalog
import com.belmevo.app.data.subscription.SubscriptionAccount
import java.net.URLEncoder
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
    private val client: OkHttpClient
) {
    // QuanemexCloud's skill/command catalog. Payload shape is
    // ({skills:[{name,description,source}], commands:[{name,description,scope}]}), parsed into
    // CCSkillsCatalog. `cwd`, when given, is sent as the `cwd` query parameter.
    suspend fun getCloudSkills(cwd: String?, engine: String): CCSkillsCatalog {
        // An empty or null cwd sends no query at all. Otherwise it is URL-encoded as UTF-8.
        val q = if (cwd.isNullOrEmpty()) "" else "?cwd=" + URLEncoder.encode(cwd, "UTF-8")
        val j = get("/api/v1/$engine/cloud-skills$q")
        val skillsArr = j.optJSONArray("skills") ?: JSONArray()
        val cmdsArr = j.optJSONArray("commands") ?: JSONArray()
        // A missing array gives an empty list, but a non-object element throws JSONException.
        val skills = (0 until skillsArr.length()).map { i ->
            val o = skillsArr.getJSONObject(i)
            CCSkill(
                name = o.optString("name", ""),
                description = ccStr(o, "description"),
                source = ccStr(o, "source")
            )
        }
        val commands = (0 until cmdsArr.length()).map { i ->
            val o = cmdsArr.getJSONObject(i)
            CCCommand(
                name = o.optString("name", ""),
                description = ccStr(o, "description"),
                scope = ccStr(o, "scope")
            )
        }
        return CCSkillsCatalog(skills = skills, commands = commands)
    }

    // Slash-command + skill catalog for the given engine (default "cc"), fetched from /skills.
    // |cwd|, when given, is sent as the `cwd` query parameter.
    suspend fun getCCSkills(cwd: String?, engine: String = "cc"): CCSkillsCatalog {
        // Same rule as getCloudSkills: the query is added only for a non-empty cwd.
        val path = "/api/v1/$engine/skills" + if (cwd.isNullOrEmpty()) "" else "?cwd=" + URLEncoder.encode(cwd, "UTF-8")
        val j = get(path)
        val skillsArr = j.optJSONArray("skills") ?: JSONArray()
        val cmdsArr = j.optJSONArray("commands") ?: JSONArray()
        val skills = (0 until skillsArr.length()).map { i ->
            val o = skillsArr.getJSONObject(i)
            CCSkill(
                name = o.optString("name", ""),
                description = ccStr(o, "description"),
                source = ccStr(o, "source")
            )
        }
        val commands = (0 until cmdsArr.length()).map { i ->
            val o = cmdsArr.getJSONObject(i)
            CCCommand(
                name = o.optString("name", ""),
                description = ccStr(o, "description"),
                scope = ccStr(o, "scope")
            )
        }
        return CCSkillsCatalog(skills = skills, commands = commands)
    }

    // Fetch file metadata for |path| from the session's agent: a metadata-only cc_read_file frame
    // is E2E-sealed and POSTed to /file/preview with a 20 s timeout. A cursor_file_result reply is
    // normalized to cc_file_result, and the reply must match the request id and session.
    suspend fun getCCFilePreview(
        path: String,
        cwd: String?,
        sessionId: String,
        engine: String,
        account: SubscriptionAccount
    ): CCFilePreview {
        // Unknown engines or a blank session throw IllegalArgumentException before anything is
        // sealed or sent.
        require(engine in setOf("cc", "codex", "cursor", "grok") && sessionId.isNotBlank())
        val required = prefs.e2eProtectionRequired
        // The random id lets the check below tie the reply to this request only.
        val requestId = "filemeta-${UUID.randomUUID()}"
        val frame = JSONObject()
            .put("type", "cc_read_file")
            .put("requestId", requestId)
            .put("sessionId", sessionId)
            .put("path", path)
            .put("maxBytes", 1)
            .put("metadataOnly", true)
        // Only the fields named here get an encoding for sealing. cwd is added only when it is
        // actually sent.
        val encodings = mutableMapOf<String, E2EProtectedFrame.Encoding>("path" to E2EProtectedFrame.Encoding.TEXT)
        if (!cwd.isNullOrBlank()) {
            frame.put("cwd", cwd)
            encodings["cwd"] = E2EProtectedFrame.Encoding.TEXT
        }
        val sealed = e2eSealFrame(frame, encodings, sessionId, engine)
        val json = post(
            "/api/v1/$engine/file/preview",
            e2eHttpBody(sealed),
            timedClient(20),
            account
        )
        // The protection requirement is read before the request, so a reply is judged against the
        // setting in force when it was sent.
        var result = E2EProtectedFrame.openInbound(json, engine, e2eKeyStore, required)
        // Cursor replies nest the preview under "preview". It is rebuilt in the cc_file_result
        // shape, with requestId and sessionId copied from the outer frame. A missing "preview"
        // throws JSONException.
        if (result.optString("type") == "cursor_file_result") {
            result = result.getJSONObject("preview")
                .put("type", "cc_file_result")
                .put("requestId", result.optString("requestId"))
                .put("sessionId", result.optString("sessionId"))
        }
        // A reply with the wrong type, or with another request's id or session, throws
        // IllegalStateException instead of being shown for this path.
        check(
            result.optString("type") == "cc_file_result" &&
                result.optString("requestId") == requestId &&
                result.optString("sessionId") == sessionId
        )
        return parseAgentFilePreview(result, path)
    }

    // Decode a file preview reply into CCFilePreview; `path` is the fallback when the reply has
    // none, and `error` is kept so the caller can show it.
    internal fun parseAgentFilePreview(json: JSONObject, path: String): CCFilePreview {
        // With no "entries" array the preview has an empty list. A non-object element throws.
        val entriesArr = json.optJSONArray("entries") ?: JSONArray()
        val entries = (0 until entriesArr.length()).map { i ->
            val o = entriesArr.getJSONObject(i)
            CCDirChild(
                name = o.optString("name", ""), path = o.optString("path", ""),
                kind = o.optString("kind", "file"),
                compressedSizeBytes = if (o.has("compressedSizeBytes")) o.optLong("compressedSizeBytes") else null,
                unsafe = o.optBoolean("unsafe"),
                sizeBytes = if (o.has("sizeBytes") && !o.isNull("sizeBytes")) o.optLong("sizeBytes") else null)
        }
        // A reply without "path" keeps the requested path, and one without "kind" is treated as
        // "unsupported".
        return CCFilePreview(
            path = json.optString("path", path),
            resolvedPath = ccStr(json, "resolvedPath", "displayPath"),
            name = ccStr(json, "name"),
            kind = json.optString("kind", "unsupported"),
            mimeType = ccStr(json, "mimeType"),
            sizeBytes = if (json.has("sizeBytes") && !json.isNull("sizeBytes")) json.optLong("sizeBytes") else null,
            mtimeMs = if (json.has("mtimeMs") && !json.isNull("mtimeMs")) json.optLong("mtimeMs") else null,
            lineStart = if (json.has("lineStart") && !json.isNull("lineStart")) json.optInt("lineStart") else null,
            text = ccStr(json, "text"),
            contentBase64 = ccStr(json, "contentBase64"),
            truncated = json.optBoolean("truncated", false),
            entries = entries, error = ccStr(json, "error"), family = ccStr(json, "family"),
            sourceFingerprint = ccStr(json, "sourceFingerprint"))
    }

}
