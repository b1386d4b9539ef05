/*
 * Converts a CachedCatalogPayload to and from a JSON object with nine required fields, using
 * Moshi. The constructor builds three child adapters from the shared Moshi instance. fromJson
 * matches each incoming name to an index in the options table and hands the value to the matching
 * child adapter. toJson writes the same nine names in a fixed order through those same adapters.
 * Reading rejects explicit nulls and missing fields with exceptions, and it skips names that are
 * not in the table.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class CachedCatalogPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<CachedCatalogPayload>() {
  /**
   * The order of these names sets the indices that selectName returns: savedAtMs is 0 and genreTv
   * is 8. Reordering this list means reordering the when branches in fromJson to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("savedAtMs", "trending",
      "topRatedMovies", "popularMovies", "nowPlayingMovies", "popularTv", "topRatedTv",
      "genreMovies", "genreTv")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "savedAtMs")

  /**
   * One adapter serves all six list fields, from trending through topRatedTv, both when reading
   * and when writing, even though it is created under the name trending.
   */
  private val listOfCachedMediaDtoAdapter: JsonAdapter<List<CachedMediaDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, CachedMediaDto::class.java),
      emptySet(), "trending")

  /**
   * genreMovies and genreTv share this adapter; each one maps a String key to a list of
   * CachedMediaDto.
   */
  private val mapOfStringListOfCachedMediaDtoAdapter:
      JsonAdapter<Map<String, List<CachedMediaDto>>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Types.newParameterizedType(List::class.java, CachedMediaDto::class.java)), emptySet(),
      "genreMovies")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("CachedCatalogPayload").append(')') }

  /**
   * The fields are held in nullable locals so that any field absent from the object is still null
   * after the loop. If a name appears twice, the later value wins because each branch overwrites
   * its local.
   */
  override fun fromJson(reader: JsonReader): CachedCatalogPayload {
    var savedAtMs: Long? = null
    var trending: List<CachedMediaDto>? = null
    var topRatedMovies: List<CachedMediaDto>? = null
    var popularMovies: List<CachedMediaDto>? = null
    var nowPlayingMovies: List<CachedMediaDto>? = null
    var popularTv: List<CachedMediaDto>? = null
    var topRatedTv: List<CachedMediaDto>? = null
    var genreMovies: Map<String, List<CachedMediaDto>>? = null
    var genreTv: Map<String, List<CachedMediaDto>>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of the matched name in options, or -1 for any other name. For
      // example, "popularTv" yields 5 and is handled by the popularTv branch.
      when (reader.selectName(options)) {
        // An explicit JSON null is rejected here, as soon as it is read. This is a separate error
        // from the missingProperty one raised after the loop for a field that never appeared.
        0 -> savedAtMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("savedAtMs",
            "savedAtMs", reader)
        1 -> trending = listOfCachedMediaDtoAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("trending", "trending", reader)
        2 -> topRatedMovies = listOfCachedMediaDtoAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("topRatedMovies", "topRatedMovies", reader)
        3 -> popularMovies = listOfCachedMediaDtoAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("popularMovies", "popularMovies", reader)
        4 -> nowPlayingMovies = listOfCachedMediaDtoAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("nowPlayingMovies", "nowPlayingMovies", reader)
        5 -> popularTv = listOfCachedMediaDtoAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("popularTv", "popularTv", reader)
        6 -> topRatedTv = listOfCachedMediaDtoAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("topRatedTv", "topRatedTv", reader)
        7 -> genreMovies = mapOfStringListOfCachedMediaDtoAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("genreMovies", "genreMovies", reader)
        8 -> genreTv = mapOfStringListOfCachedMediaDtoAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("genreTv", "genreTv", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both calls are needed: skipName consumes the unmatched name and skipValue consumes its
          // whole value, including nested arrays or objects, so the next loop pass starts at the
          // next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every field is required. Nulls are checked in argument order, so the first missing field in
    // that order is the one reported. For example, an object holding every field except genreTv
    // fails on genreTv.
    return CachedCatalogPayload(
      savedAtMs = savedAtMs ?: throw Util.missingProperty("savedAtMs", "savedAtMs", reader),
      trending = trending ?: throw Util.missingProperty("trending", "trending", reader),
      topRatedMovies = topRatedMovies ?: throw Util.missingProperty("topRatedMovies",
          "topRatedMovies", reader),
      popularMovies = popularMovies ?: throw Util.missingProperty("popularMovies",
          "popularMovies", reader),
      nowPlayingMovies = nowPlayingMovies ?: throw Util.missingProperty("nowPlayingMovies",
          "nowPlayingMovies", reader),
      popularTv = popularTv ?: throw Util.missingProperty("popularTv", "popularTv", reader),
      topRatedTv = topRatedTv ?: throw Util.missingProperty("topRatedTv", "topRatedTv", reader),
      genreMovies = genreMovies ?: throw Util.missingProperty("genreMovies", "genreMovies",
          reader),
      genreTv = genreTv ?: throw Util.missingProperty("genreTv", "genreTv", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CachedCatalogPayload?) {
    // Writing needs a non-null payload; the nullSafe wrapper named in the message deals with null
    // before this method is called.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All nine names are always written, so output from this method passes every required-field
    // check in fromJson when read back.
    writer.beginObject()
    writer.name("savedAtMs")
    longAdapter.toJson(writer, value_.savedAtMs)
    writer.name("trending")
    listOfCachedMediaDtoAdapter.toJson(writer, value_.trending)
    writer.name("topRatedMovies")
    listOfCachedMediaDtoAdapter.toJson(writer, value_.topRatedMovies)
    writer.name("popularMovies")
    listOfCachedMediaDtoAdapter.toJson(writer, value_.popularMovies)
    writer.name("nowPlayingMovies")
    listOfCachedMediaDtoAdapter.toJson(writer, value_.nowPlayingMovies)
    writer.name("popularTv")
    listOfCachedMediaDtoAdapter.toJson(writer, value_.popularTv)
    writer.name("topRatedTv")
    listOfCachedMediaDtoAdapter.toJson(writer, value_.topRatedTv)
    writer.name("genreMovies")
    mapOfStringListOfCachedMediaDtoAdapter.toJson(writer, value_.genreMovies)
    writer.name("genreTv")
    mapOfStringListOfCachedMediaDtoAdapter.toJson(writer, value_.genreTv)
    writer.endObject()
  }
}
