/*
 * Turns the Device Info bytes an accessory sends into a DeviceInfo or null. The public decode
 * screens the size, strict UTF-8, repeated keys and an object root. The private decode then maps
 * each field through JsonObject readers that throw on any bad value. One runCatching turns every
 * such throw into null, so a document is either taken whole or refused.
 */
package ai.quanemex.devices

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Decodes the Device Info JSON document. Anything malformed, oversized or without wire version 1
 * gives null, so the caller fails setup instead of guessing.
 */
object DeviceInfoCodec {
    /**
     * The limit applies to the raw byte count of the whole document, before any parsing.
     */
    const val MAXIMUM_BYTES: Int = 4096

    fun decode(data: ByteArray): DeviceInfo? {
        val text = runCatching { data.decodeToString(throwOnInvalidSequence = true) }.getOrNull()
        // Repeated keys are refused here because the parsed JsonObject keeps one value per key and
        // could no longer show the repeat.
        if (data.size > MAXIMUM_BYTES || text == null || !JsonValidation.hasUniqueObjectKeys(text)) return null
        val root = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
        // Each require, !! and cast in the field mapping throws, so a single bad field refuses the
        // whole document rather than leaving part of a DeviceInfo.
        return runCatching { decode(root) }.getOrNull()
    }

    private fun decode(root: JsonObject): DeviceInfo {
        val wireVersions = root.ints("wire_versions")
        // A missing wire_versions reads as an empty list and fails here. Other versions may be
        // listed beside DeviceAudio.WIRE_VERSION.
        require(DeviceAudio.WIRE_VERSION in wireVersions)
        // A missing or non-object identity or capabilities is read as empty, so its optional
        // fields come out null, 0, false or empty instead of failing.
        val identity = root["identity"] as? JsonObject ?: JsonObject(emptyMap())
        val capabilities = root["capabilities"] as? JsonObject ?: JsonObject(emptyMap())
        return DeviceInfo(
            spec = root.text("spec", 32)!!,
            wireVersions = wireVersions,
            model = root.text("model", 64)!!,
            firmwareVersion = root.text("firmware_version", 32)!!,
            // The host never sends more than 4096 bytes, whatever the device offers.
            maxMessageBytes = root.int("max_message_bytes")!!.also { require(it in 64..65_535) },
            profiles = root.strings("profiles", 32),
            identity = DeviceIdentity(
                deviceId = identity.text("device_id", 36)?.let(UUID::fromString),
                manufacturer = identity.text("manufacturer", 64),
                displayName = identity.text("display_name", 64),
                serialNumber = identity.text("serial_number", 64),
            ),
            capabilities = DeviceCapabilities(
                buttonCount = capabilities.count("buttons"),
                approvalButtonCount = capabilities.count("approval_buttons"),
                customButtonCount = capabilities.count("custom_buttons"),
                rotaryCount = capabilities.count("rotaries"),
                rotaryPressCount = capabilities.count("rotary_presses"),
                statusSlots = capabilities.count("status_slots") ?: 0,
                batteryService = capabilities.boolean("battery_service") == true,
                display = (capabilities["display"] as? JsonObject)?.let {
                    // Once a display object is present, it must carry type, width and height, with
                    // each size within 0..65_535.
                    DeviceDisplay(it.text("type", 32)!!, it.count("width")!!, it.count("height")!!)
                },
                haptics = capabilities.strings("haptics", 16),
                audio = (capabilities["audio"] as? JsonObject)?.let {
                    // An audio object must carry source, channels and a positive max_duration_ms.
                    // codecs, sample_rates and frame_ms may be empty, and a missing
                    // startup_buffer_ms becomes 0.
                    DeviceAudioCapabilities(
                        source = it.text("source", 32)!!,
                        codecs = it.strings("codecs", 8),
                        sampleRates = it.ints("sample_rates"),
                        channels = it.count("channels")!!,
                        frameMilliseconds = it.ints("frame_ms"),
                        maximumDurationMilliseconds = it.int("max_duration_ms")!!.also { ms -> require(ms > 0) },
                        startupBufferMilliseconds = it.int("startup_buffer_ms")?.also { ms -> require(ms >= 0) } ?: 0,
                    )
                },
            ),
            vendor = (root["vendor"] as? JsonObject)?.let { vendor ->
                DeviceInfo.Vendor(
                    namespace = vendor.text("namespace", 64)!!,
                    facts = (vendor["facts"] as? JsonArray ?: JsonArray(emptyList())).map {
                        // A fact that is not an object throws here and refuses the document.
                        val fact = it as JsonObject
                        DeviceInfo.Fact(fact.text("key", 32)!!, fact.text("label", 64)!!, fact.text("value", 128)!!)
                    },
                )
            },
        )
    }

    /** A string field of at most [maximumBytes] UTF-8 bytes without control characters; absent or null gives null. */
    private fun JsonObject.text(key: String, maximumBytes: Int): String? {
        val value = this[key]
        if (value == null || value is JsonNull) return null
        // Arrays and objects fail the cast and numbers fail the isString check, so only a JSON
        // string gets past; a JSON null was already treated as absent.
        val text = (value as JsonPrimitive).also { require(it.isString) }.content
        // The limit counts UTF-8 bytes, not characters: with a limit of 32, sixteen two-byte
        // characters such as é fit and seventeen do not. Empty text, C0 control characters and DEL
        // are refused.
        require(text.isNotEmpty() && text.encodeToByteArray().size <= maximumBytes && text.none { it.code < 0x20 || it.code == 0x7f })
        return text
    }

    /**
     * Only a non-string number is read, so "5" gives null. Callers add !! where the field is
     * required.
     */
    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

    /** A non-negative count or size; absent gives null. */
    private fun JsonObject.count(key: String): Int? =
        this[key]?.let { int(key)!!.also { count -> require(count in 0..65_535) } }

    /**
     * A missing value, a string or null gives null, which batteryService reads as false.
     */
    private fun JsonObject.boolean(key: String): Boolean? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    private fun JsonObject.array(key: String): List<JsonElement> = this[key] as? JsonArray ?: emptyList()

    /**
     * Each element must be a non-string number that fits an Int, and one bad element throws.
     */
    private fun JsonObject.ints(key: String): List<Int> =
        array(key).map { (it as JsonPrimitive).also { p -> require(!p.isString) }.intOrNull!! }

    /**
     * Unlike text, the 64 limit here counts UTF-16 chars rather than bytes, and an empty string is
     * accepted. The list may hold at most maximum entries.
     */
    private fun JsonObject.strings(key: String, maximum: Int): List<String> =
        array(key).also { require(it.size <= maximum) }
            .map { (it as JsonPrimitive).also { p -> require(p.isString && p.content.length <= 64) }.content }
}
