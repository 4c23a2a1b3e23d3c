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
        JsonToken.NUMBER -> BigDecimal(reader.nextString()).toBigIntegerExact()
        else -> error("Expected an integer at ${reader.path}")
    }

    override fun write(writer: JsonWriter, value: BigInteger?) {
        if (value == null) writer.nullValue() else writer.value(value)
    }
}
