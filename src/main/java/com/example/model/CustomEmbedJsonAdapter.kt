/*
 * Reads and writes CustomEmbed as a JSON object, passing each of the three values through one
 * shared String adapter. Reading records which keys it has seen in a bitmask. If all three are
 * present it uses the plain constructor; otherwise a cached reflective constructor supplies the
 * declared defaults. Writing emits all three keys in a fixed order.
 */
package com.example.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.lang.reflect.Constructor

public class CustomEmbedJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CustomEmbed>() {
    /**
     * The index order here fixes the selectName results 0, 1 and 2 that fromJson matches on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("server", "url", "quality")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "server")

    /**
     * Volatile so that a constructor cached by one thread is seen by other threads.
     */
    @Volatile
    private var constructorRef: Constructor<CustomEmbed>? = null

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("CustomEmbed").append(')')
    }

    @Suppress("UNCHECKED_CAST")
    override fun fromJson(reader: JsonReader): CustomEmbed {
        var server: String? = null
        var url: String? = null
        var quality: String? = null
        // Starts with all bits set, and each key read clears its bit (server 1, url 2, quality 4),
        // so bits still set mark parameters that need defaults.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null throws instead of falling back to the default value.
                    server = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("server", "server", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    url = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("url", "url", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    quality = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("quality", "quality", reader)
                    mask0 = mask0 and 4.inv()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 is -1 with the low three bits cleared, meaning all three keys were read; if
        // only url is present the mask is -3, so the fallback branch runs.
        if (mask0 == 0xfffffff8.toInt()) {
            // All parameters are present
            val localServer = server!!
            val localUrl = url!!
            val localQuality = quality!!
            return CustomEmbed(localServer, localUrl, localQuality)
        } else {
            // Kotlin's default-argument constructor takes the values, the mask and a marker; each
            // set bit makes it use the declared default, and the null passed for that slot is
            // ignored.
            val localConstructor: Constructor<CustomEmbed> = this.constructorRef ?:
                    CustomEmbed::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    String::class.java, Integer::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Reflection fallback is only needed if defaults are needed
            return localConstructor.newInstance(server, url, quality, mask0, null)
        }
    }

    /**
     * Null values throw here, so callers that need nullable embeds must wrap the adapter.
     */
    override fun toJson(writer: JsonWriter, value_: CustomEmbed?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("server")
        stringAdapter.toJson(writer, value_.server)
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("quality")
        stringAdapter.toJson(writer, value_.quality)
        writer.endObject()
    }
}
