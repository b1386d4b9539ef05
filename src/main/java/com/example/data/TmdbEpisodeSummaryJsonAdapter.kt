/*
 * Converts TmdbEpisodeSummary to and from a JSON object keyed episode_number and name. fromJson
 * records which keys it has seen in a bit mask. If both keys appear, it calls the constructor
 * directly; otherwise it uses the reflected default-argument constructor, so absent fields take
 * their declared defaults, and it caches that constructor.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class TmdbEpisodeSummaryJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TmdbEpisodeSummary>() {
  private val options: JsonReader.Options = JsonReader.Options.of("episode_number", "name")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "episodeNumber")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")

  @Volatile
  private var constructorRef: Constructor<TmdbEpisodeSummary>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("TmdbEpisodeSummary").append(')')
    }

  override fun fromJson(reader: JsonReader): TmdbEpisodeSummary {
    // Placeholder only: if episode_number is absent, the mask makes the constructor substitute the
    // default 1.
    var episodeNumber: Int? = 0

    var name: String? = null

    // Starts with all bits set; reading episode_number clears bit 0, and reading name clears bit
    // 1.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null is rejected because episodeNumber is a non-null Int.
          episodeNumber = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("episodeNumber", "episode_number", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both bits cleared gives 0xfffffffc, meaning every field was present and no defaults apply.
    if (mask0 == 0xfffffffc.toInt()) {
      return TmdbEpisodeSummary(
          episodeNumber = episodeNumber!!,
          name = name,
      )
    }
    val localConstructor: Constructor<TmdbEpisodeSummary> = this.constructorRef ?:
        TmdbEpisodeSummary::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // The bits still set in mask0 tell the synthetic constructor which arguments to replace with
    // defaults; null fills the marker slot.
    return localConstructor.newInstance(
        episodeNumber,
        name,
        mask0,
        null,
    )
  }

  override fun toJson(writer: JsonWriter, value_: TmdbEpisodeSummary?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("episode_number")
    intAdapter.toJson(writer, value_.episodeNumber)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.endObject()
  }
}
