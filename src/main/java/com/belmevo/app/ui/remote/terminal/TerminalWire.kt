/*
 * Encodes, decodes and checks the binary frames of the terminal protocol. decode reads the length
 * fields and parses the UTF-8 JSON header with a strict reader. It then validates the header
 * against the schema for its type, loaded from classpath resources, and checks the channel and
 * per-type payload rules. encode builds a frame and decodes it again before returning it. context
 * and direction add checks that depend on the connection, and every failed check throws
 * TerminalFailure through demand.
 */
package com.belmevo.app.ui.remote.terminal

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/**
 * Turns a false condition into a TerminalFailure; the checks in this package use it to reject
 * input.
 */
fun demand(value: Boolean) { if (!value) throw TerminalFailure() }

object TerminalWire {
  const val CONTROL = "terminal-control-v1"
  const val OUTPUT = "terminal-output-v1"
  /**
   * Header types the controller sends; frame accepts only these from the page.
   */
  val application = setOf("list", "create", "attach", "takeover", "input", "resize", "snapshotApplied", "outputAck", "detach", "rename", "status", "authRequest", "authCancel")
  /**
   * Everything a controller may send, including the auth and terminate types; direction uses it to
   * tell the two sides apart.
   */
  private val controller = application + setOf("terminate", "nativeAuthSubmit", "authSubmit")
  /**
   * Types carried on the output channel; every other type belongs on the control channel.
   */
  private val output = setOf("snapshotBegin", "snapshotChunk", "snapshotEnd", "output")
  /**
   * Strict JSON number grammar: 0, -12 and 1.5e3 match, while 01, +1 and .5 do not.
   */
  private val numberToken = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
  private val schemas: Map<String, JsonObject>
  /**
   * terminalAdmission headers use their own schema rather than a branch of the header schema.
   */
  private val admission = resource("admission.schema.json")

  init {
    // Header schemas keyed by the constant value of their "type" property.
    val cases = resource("header.schema.json")["oneOf"].asJsonArray
    // Each oneOf branch must declare properties.type.const; a branch without it makes this
    // object's initialisation throw.
    schemas = cases.associate { it.asJsonObject["properties"].asJsonObject["type"].asJsonObject["const"].asString to it.asJsonObject }
  }

  fun channel(type: String) = if (type in output) OUTPUT else CONTROL

  // Frame layout: [int length of rest][int header size][UTF-8 JSON header][payload].
  fun decode(bytes: ByteArray, channel: String, postAuth: Boolean = false): TerminalFrame {
    demand(channel == CONTROL || channel == OUTPUT)
    // Control frames may be up to 8,192 bytes and output frames up to 16,384; the minimum of 8
    // bytes is the two length fields alone.
    val maximum = if (channel == CONTROL) 8_192 else 16_384
    demand(bytes.size in 8..maximum)
    val input = ByteBuffer.wrap(bytes)
    // The first int counts every byte after itself, so a 20-byte frame must start with 16.
    demand(input.int == bytes.size - 4)
    val headerSize = input.int
    // The header needs at least 2 bytes, the size of {}, and must fit inside the frame after both
    // ints.
    demand(headerSize in 2..8_192 && headerSize <= bytes.size - 8)
    val headerBytes = ByteArray(headerSize)
    input.get(headerBytes)
    val header = try {
      parse(utf8(headerBytes))
    } finally {
      // The raw header bytes are zeroed after parsing, even when parsing fails.
      headerBytes.fill(0)
    }
    val type = header["type"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString ?: throw TerminalFailure()
    // authSubmit is never accepted here; terminalAdmission and nativeAuthSubmit are accepted only
    // when postAuth is true.
    demand(type != "authSubmit" && (postAuth || type !in setOf("terminalAdmission", "nativeAuthSubmit")))
    val schema = if (type == "terminalAdmission") admission else schemas[type] ?: throw TerminalFailure()
    demand(matches(header, schema))
    demand(channel(type) == channel)
    // A takeover auth request or challenge must name ptyId and expectedAttachEpoch; any other
    // purpose must carry neither.
    if (type in setOf("authRequest", "authChallenge")) demand(if (header["purpose"].asString == "takeover") header.has("ptyId") && header.has("expectedAttachEpoch") else !header.has("ptyId") && !header.has("expectedAttachEpoch"))
    val payload = ByteArray(input.remaining())
    input.get(payload)
    // input and nativeAuthSubmit carry 1 to 4,096 bytes, output and snapshotChunk at least one,
    // and every other type none. A nativeAuthSubmit payload must also be valid UTF-8, or utf8
    // throws.
    when (type) {
      "input", "nativeAuthSubmit" -> {
        demand(payload.size in 1..4_096)
        if (type == "nativeAuthSubmit") utf8(payload)
      }
      "snapshotChunk", "output" -> demand(payload.isNotEmpty())
      else -> demand(payload.isEmpty())
    }
    return TerminalFrame(header, payload)
  }

  /**
   * For a 30-byte header and a 5-byte payload, this allocates 43 bytes and writes 39 as the first
   * int. The decode pass throws on anything decode rejects. That pass copies the payload, so
   * zeroing the copy leaves the returned frame intact.
   */
  fun encode(h: JsonObject, payload: ByteArray = ByteArray(0), postAuth: Boolean = false): ByteArray {
    val headerBytes = h.toString().toByteArray(Charsets.UTF_8)
    val bytes = ByteBuffer.allocate(8 + headerBytes.size + payload.size)
      .putInt(4 + headerBytes.size + payload.size)
      .putInt(headerBytes.size)
      .put(headerBytes)
      .put(payload)
      .array()
    val type = h["type"].asString
    // Validate the encoded frame by decoding it again.
    decode(bytes, channel(type), postAuth).payload.fill(0)
    return bytes
  }

  /**
   * The frame's hostId, transportId, managerEpoch, policyVersion and stopGeneration must equal
   * those in the expected context, compared as JSON values.
   */
  fun context(frame: TerminalFrame, expected: JsonObject) {
    listOf("hostId", "transportId", "managerEpoch", "policyVersion", "stopGeneration").forEach { demand(frame.header[it] == expected[it]) }
  }

  /**
   * terminalAdmission never passes here, while hello and error may go either way. Otherwise,
   * controller types must come from the controller and all others from the host; for example, an
   * input frame passes with fromHost false.
   */
  fun direction(frame: TerminalFrame, fromHost: Boolean) {
    demand(frame.type != "terminalAdmission")
    if (frame.type !in setOf("hello", "error")) demand(fromHost != (frame.type in controller))
  }

  /**
   * Malformed or unmappable bytes throw CharacterCodingException instead of becoming replacement
   * characters.
   */
  fun utf8(bytes: ByteArray): String = Charsets.UTF_8.newDecoder()
    .onMalformedInput(CodingErrorAction.REPORT)
    .onUnmappableCharacter(CodingErrorAction.REPORT)
    .decode(ByteBuffer.wrap(bytes)).toString()

  private fun resource(name: String): JsonObject {
    // Loads /terminal/<name> from the classpath; a missing resource throws at once, and the text
    // goes through the same strict parse as frame headers.
    val stream = TerminalWire::class.java.getResourceAsStream("/terminal/$name")!!
    return stream.bufferedReader().use { parse(it.readText()) }
  }

  // Rejects string escapes and number literals that a lenient reader would accept.
  private fun strictTokens(raw: String) {
    var index = 0
    while (index < raw.length) {
      val character = raw[index]
      if (character == '"') {
        var end = index + 1
        var closed = false
        while (end < raw.length) {
          val next = raw[end++]
          if (next == '"') {
            closed = true
            break
          }
          demand(next >= ' ')
          if (next == '\\') {
            demand(end < raw.length)
            val escaped = raw[end++]
            demand(escaped in "\"\\/bfnrtu")
            if (escaped == 'u') {
              val start = end
              end += 4
              demand(end <= raw.length)
              demand(raw.substring(start, end).all { it in "0123456789abcdefABCDEF" })
            }
          }
        }
        demand(closed)
        index = end
      } else if (character in "{}[],: \r\n\t") {
        index++
      } else {
        // Any other run up to a structural or whitespace character is an atom. It must be true,
        // false, null or a number of at most 64 chars that fits the grammar. A number's exponent
        // must be from -100 to 100 and its absolute value at most 9007199254740991 (2^53 - 1). For
        // example, 2.5e-3 passes, while 1e101 fails on its exponent.
        var end = index
        while (end < raw.length && raw[end] !in "{}[],: \r\n\t") end++
        val atom = raw.substring(index, end)
        if (atom !in setOf("true", "false", "null")) {
          demand(atom.length <= 64 && atom.matches(numberToken))
          // Both lower and upper case e are searched for, and a missing exponent reads as 0.
          val exponent = atom.substringAfter('e', atom.substringAfter('E', "0")).toIntOrNull()
          demand(exponent != null && exponent in -100..100)
          demand(atom.toBigDecimal().abs() <= "9007199254740991".toBigDecimal())
        }
        index = end
      }
    }
  }

  /**
   * strictTokens runs first, then a non-lenient reader; the document must be a single object with
   * nothing after it.
   */
  fun parse(raw: String): JsonObject {
    strictTokens(raw)
    return JsonReader(StringReader(raw)).use { reader ->
      reader.isLenient = false
      val value = readValue(reader, 0)
      demand(value.isJsonObject && reader.peek() == JsonToken.END_DOCUMENT)
      value.asJsonObject
    }
  }

  private fun readValue(reader: JsonReader, depth: Int): JsonElement {
    // Nesting deeper than 16 levels is rejected.
    demand(depth <= 16)
    return when (reader.peek()) {
      JsonToken.BEGIN_OBJECT -> JsonObject().also {
        reader.beginObject()
        while (reader.hasNext()) {
          val key = reader.nextName()
          // A duplicate key in one object is rejected instead of overwriting the earlier value.
          demand(!it.has(key))
          it.add(key, readValue(reader, depth + 1))
        }
        reader.endObject()
      }
      JsonToken.BEGIN_ARRAY -> JsonArray().also {
        reader.beginArray()
        while (reader.hasNext()) it.add(readValue(reader, depth + 1))
        reader.endArray()
      }
      JsonToken.STRING -> JsonPrimitive(reader.nextString())
      // Numbers are kept as BigDecimal built from their text, so no precision is lost to double.
      JsonToken.NUMBER -> JsonPrimitive(BigDecimal(reader.nextString()))
      JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
      JsonToken.NULL -> JsonNull.INSTANCE.also { reader.nextNull() }
      else -> throw TerminalFailure()
    }
  }

  /**
   * Checks a value against the JSON Schema keywords handled here, recursing into items and
   * properties.
   */
  private fun matches(value: JsonElement, schema: JsonObject): Boolean {
    if (schema.has("const") && value != schema["const"]) return false
    if (schema.has("enum") && schema["enum"].asJsonArray.none { it == value }) return false
    if (schema.has("type")) {
      val raw = schema["type"]
      val names = if (raw.isJsonArray) raw.asJsonArray.map { it.asString } else listOf(raw.asString)
      if (names.none { typeMatches(it, value) }) return false
    }
    val string = value.isJsonPrimitive && value.asJsonPrimitive.isString
    if (string) {
      val text = value.asString
      // Lengths count code points, so an emoji written as a surrogate pair counts as one.
      val count = text.codePointCount(0, text.length)
      if (schema.has("minLength") && count < schema["minLength"].asInt) return false
      if (schema.has("maxLength") && count > schema["maxLength"].asInt) return false
      // Regex.matches requires the whole string to match the pattern, not just a part of it.
      if (schema.has("pattern") && !Regex(schema["pattern"].asString).matches(text)) return false
      // Rejects strings that UTF-8 cannot encode, such as ones holding a lone surrogate.
      if (!Charsets.UTF_8.newEncoder().canEncode(text)) return false
    }
    val number = value.isJsonPrimitive && value.asJsonPrimitive.isNumber
    if (number) {
      val decimal = value.asBigDecimal
      if (schema.has("minimum") && decimal < schema["minimum"].asBigDecimal) return false
      if (schema.has("maximum") && decimal > schema["maximum"].asBigDecimal) return false
    }
    if (value.isJsonArray) {
      if (schema.has("maxItems") && value.asJsonArray.size() > schema["maxItems"].asInt) return false
      if (schema.has("items") && value.asJsonArray.any { !matches(it, schema["items"].asJsonObject) }) return false
    }
    // When properties is present, every required key must exist and every key present must be
    // listed, so extra properties fail.
    if (schema.has("properties")) {
      if (!value.isJsonObject) return false
      val object_ = value.asJsonObject
      val properties = schema["properties"].asJsonObject
      val required = schema["required"].asJsonArray
      if (required.any { !object_.has(it.asString) }) return false
      if (object_.entrySet().any { !properties.has(it.key) || !matches(it.value, properties[it.key].asJsonObject) }) return false
    }
    return true
  }

  /**
   * Only these five type names are recognised, and any other name matches no value. integer
   * accepts whole numbers such as 2.0 but not 2.5.
   */
  private fun typeMatches(name: String?, value: JsonElement) = when (name) {
    "null" -> value.isJsonNull
    "object" -> value.isJsonObject
    "array" -> value.isJsonArray
    "string" -> value.isJsonPrimitive && value.asJsonPrimitive.isString
    "integer" -> value.isJsonPrimitive && value.asJsonPrimitive.isNumber && runCatching { value.asBigDecimal.stripTrailingZeros().scale() <= 0 }.getOrDefault(false)
    else -> false
  }
}
