/*
 * Converts SupabaseMediaDto to and from JSON with Moshi. fromJson walks the object key by key and
 * matches each name against a fixed option table. It decodes each value with a delegate adapter
 * built once in the constructor, and records which keys were seen in a bit mask. When all keys
 * were seen it calls the primary constructor; otherwise it calls the Kotlin default-argument
 * constructor through a cached reflective lookup, so absent keys take their declared defaults.
 * toJson writes all eleven keys in the same order.
 */
package com.example.data

import com.example.model.CustomEmbed
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SupabaseMediaDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SupabaseMediaDto>() {
  /**
   * Each name's position here is the index that selectName returns, so this order must stay in
   * step with the numbered branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "tmdb_id", "title", "type",
      "poster_url", "backdrop_url", "rating", "release_year", "genre", "description",
      "custom_embeds")

  /**
   * Shared by the non-null id, title and type properties.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "tmdbId")

  /**
   * Shared by posterUrl, backdropUrl, genre and description, which all accept JSON null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "posterUrl")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "rating")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "releaseYear")

  private val nullableListOfCustomEmbedAdapter: JsonAdapter<List<CustomEmbed>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, CustomEmbed::class.java),
      emptySet(), "customEmbeds")

  @Volatile
  private var constructorRef: Constructor<SupabaseMediaDto>? = null

  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("SupabaseMediaDto").append(')') }

  public override fun fromJson(reader: JsonReader): SupabaseMediaDto {
    var id: String? = null
    var tmdbId: Long? = 0L
    var title: String? = null
    var type: String? = null
    var posterUrl: String? = null
    var backdropUrl: String? = null
    var rating: Double? = null
    var releaseYear: Int? = null
    var genre: String? = null
    var description: String? = null
    var customEmbeds: List<CustomEmbed>? = null
    // Bit i (0 for id up to 10 for customEmbeds) starts set and is cleared when key i is read. A
    // bit still set later tells the default-argument constructor to use that property's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // -1 means the name is not in options, so both the name and its value are skipped and
          // extra keys do not break decoding.
          reader.skipValue()
        }
        0 -> {
          // A JSON null for a non-null property throws here instead of falling back to the
          // default.
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          tmdbId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tmdbId", "tmdb_id",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
              reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // An explicit null still clears the bit, so null is stored; for these properties that
          // equals the default.
          posterUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          backdropUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          rating = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          releaseYear = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          genre = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          customEmbeds = nullableListOfCustomEmbedAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        else -> {
        }
      }
    }
    reader.endObject()
    // 0xfffff800 has its low eleven bits clear, so every key was present and no defaults are
    // needed. Example: JSON with only id and title clears bits 0 and 2, giving 0xfffffffa, so
    // decoding takes the reflective path with tmdbId 0 and type "movie".
    if (mask0 == 0xfffff800.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return SupabaseMediaDto(
        id = id as String,
        tmdbId = tmdbId as Long,
        title = title as String,
        type = type as String,
        posterUrl = posterUrl,
        backdropUrl = backdropUrl,
        rating = rating,
        releaseYear = releaseYear,
        genre = genre,
        description = description,
        customEmbeds = customEmbeds,
      )
    }
    // Looks up a constructor taking the eleven property types, then the int mask, then the
    // DefaultConstructorMarker that Kotlin default-argument constructors take.
    val localConstructor = constructorRef ?: SupabaseMediaDto::class.java.getDeclaredConstructor(
        String::class.java, Long::class.javaPrimitiveType, String::class.java, String::class.java,
        String::class.java, String::class.java, Double::class.javaObjectType, Int::class.javaObjectType, String::class.java,
        String::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Locals that were never read are still passed, but they are ignored because their mask bits
    // are set. The trailing null fills the marker slot.
    return localConstructor.newInstance(
        id,
        tmdbId,
        title,
        type,
        posterUrl,
        backdropUrl,
        rating,
        releaseYear,
        genre,
        description,
        customEmbeds,
        mask0,
        null,
    )
  }

  /**
   * Writes every key on each call. Nulls go through the nullable adapters, and whether they appear
   * in the output depends on the writer's serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: SupabaseMediaDto?) {
    // Null input is rejected here; an adapter wrapped with nullSafe() handles null before this
    // method is reached.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("tmdb_id")
    longAdapter.toJson(writer, value_.tmdbId)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("poster_url")
    nullableStringAdapter.toJson(writer, value_.posterUrl)
    writer.name("backdrop_url")
    nullableStringAdapter.toJson(writer, value_.backdropUrl)
    writer.name("rating")
    nullableDoubleAdapter.toJson(writer, value_.rating)
    writer.name("release_year")
    nullableIntAdapter.toJson(writer, value_.releaseYear)
    writer.name("genre")
    nullableStringAdapter.toJson(writer, value_.genre)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.name("custom_embeds")
    nullableListOfCustomEmbedAdapter.toJson(writer, value_.customEmbeds)
    writer.endObject()
  }
}
