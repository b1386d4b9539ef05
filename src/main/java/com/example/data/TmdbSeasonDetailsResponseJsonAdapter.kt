/*
 * Converts TmdbSeasonDetailsResponse to and from JSON with Moshi. It reads season_number through a
 * non-null Int adapter and episodes through a nullable list adapter. fromJson tracks which keys
 * are present in mask0. It then either calls the constructor directly or falls back to the cached
 * default-argument constructor, so that absent keys get the data class defaults. toJson writes
 * both keys in a fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TmdbSeasonDetailsResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TmdbSeasonDetailsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("season_number", "episodes")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "seasonNumber")

  private val nullableListOfTmdbEpisodeSummaryAdapter: JsonAdapter<List<TmdbEpisodeSummary>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, TmdbEpisodeSummary::class.java),
      emptySet(), "episodes")

  @Volatile
  private var constructorRef: Constructor<TmdbSeasonDetailsResponse>? = null

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("TmdbSeasonDetailsResponse").append(')') }

  override fun fromJson(reader: JsonReader): TmdbSeasonDetailsResponse {
    // 0 is only a placeholder passed when the key is missing. The constructor ignores it because
    // bit 0 stays set.
    var seasonNumber: Int? = 0
    var episodes: List<TmdbEpisodeSummary>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for season_number throws instead of falling back to the default of 1,
          // because the property is a non-null Int.
          seasonNumber = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("seasonNumber",
              "season_number", reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          // An explicit null here is kept as null, while an absent key later yields the default
          // empty list.
          episodes = nullableListOfTmdbEpisodeSummaryAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -4 is -1 with bits 0 and 1 cleared. The seasonNumber!! holds because bit 0 is cleared only
    // after a non-null read.
    if (mask0 == -4) {
      return TmdbSeasonDetailsResponse(
        seasonNumber = seasonNumber!!,
        episodes = episodes
      )
    } else {
      // For the input {"episodes": []}, mask0 is -3, so bit 0 stays set and seasonNumber becomes
      // 1. The reflective lookup runs once and is stored in constructorRef.
      val localConstructor: Constructor<TmdbSeasonDetailsResponse> = this.constructorRef ?:
          TmdbSeasonDetailsResponse::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          seasonNumber,
          episodes,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: TmdbSeasonDetailsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("season_number")
    intAdapter.toJson(writer, value_.seasonNumber)
    writer.name("episodes")
    nullableListOfTmdbEpisodeSummaryAdapter.toJson(writer, value_.episodes)
    writer.endObject()
  }
}
