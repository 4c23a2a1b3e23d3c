package com.belmevo.app.data.remote.generated

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.math.BigDecimal
import java.math.BigInteger

/** Reads and writes BigInteger as a JSON integer of any size; strings and fractions are rejected. */
internal object FastClawBigIntegerAdapter : TypeAdapter<BigInteger>() {
    override fun read(reader: JsonReader): BigInteger? = when (reader.peek()) {
        JsonToken.NULL -> { reader.nextNull(); null }
        JsonToken.NUMBER -> BigDecimal(reader.nextString()).let { number ->
            // Same scale limit as Gson's own number parsing; a huge exponent is refused, 1e5 is not.
            if (number.scale() !in -9_999..9_999) error("Integer out of range at ${reader.path}")
            number.toBigIntegerExact()
        }
        else -> error("Expected an integer at ${reader.path}")
    }

    override fun write(writer: JsonWriter, value: BigInteger?) {
        if (value == null) writer.nullValue() else writer.value(value)
    }
}
