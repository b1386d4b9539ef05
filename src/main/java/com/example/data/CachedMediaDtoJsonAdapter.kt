/*
 * Converts CachedMediaDto to and from a JSON object with fifteen fixed keys, using Moshi. The
 * constructor gets one delegate adapter per value type from the given Moshi. fromJson reads keys
 * in any order into local nullable slots and builds the object only after the closing brace.
 * toJson writes every key in one fixed order. Both directions use the same delegates, so the
 * reader and writer encode each value the same way.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class CachedMediaDtoJsonAdapter(moshi: Moshi) : JsonAdapter<CachedMediaDto>() {
    /**
     * The position of each name here must match the numbered branches in fromJson, because
     * selectName returns the index of the matched name; for example "rating" gives 6. Reordering
     * or inserting a name means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "tmdbId", "title", "type", "posterUrl",
            "backdropUrl", "rating", "releaseYear", "genre", "genres", "qualityBadge", "runtimeLabel",
            "description", "isTrending", "isFeatured")

    /**
     * One String adapter is shared by every text key, from id through description, in both reading
     * and writing.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(),
            "tmdbId")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
            emptySet(), "rating")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
            "releaseYear")

    /**
     * Built with Types.newParameterizedType because generics are erased at runtime, so
     * List<String> has no Class object of its own.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
            "genres")

    /**
     * Shared by the two flag keys, isTrending and isFeatured.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "isTrending")

    /**
     * Presized to exactly 36 characters: "GeneratedJsonAdapter(" is 21, "CachedMediaDto" is 14,
     * and ")" is 1.
     */
    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("CachedMediaDto").append(')') }

    /**
     * Values stay nullable until the end so a key missing from the input can be told apart from
     * one that is present. If a key appears twice, the later value overwrites the earlier one.
     */
    override fun fromJson(reader: JsonReader): CachedMediaDto {
        var id: String? = null
        var tmdbId: Long? = null
        var title: String? = null
        var type: String? = null
        var posterUrl: String? = null
        var backdropUrl: String? = null
        var rating: Double? = null
        var releaseYear: Int? = null
        var genre: String? = null
        var genres: List<String>? = null
        var qualityBadge: String? = null
        var runtimeLabel: String? = null
        var description: String? = null
        var isTrending: Boolean? = null
        var isFeatured: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // Each branch reads one value. An explicit JSON null for any known key throws at once
            // through unexpectedNull, because no property of the result may be null.
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> tmdbId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tmdbId", "tmdbId",
                    reader)
                2 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
                    reader)
                3 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
                    reader)
                4 -> posterUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("posterUrl",
                    "posterUrl", reader)
                5 -> backdropUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("backdropUrl",
                    "backdropUrl", reader)
                6 -> rating = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rating", "rating",
                    reader)
                7 -> releaseYear = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("releaseYear",
                    "releaseYear", reader)
                8 -> genre = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("genre", "genre",
                    reader)
                9 -> genres = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("genres",
                    "genres", reader)
                10 -> qualityBadge = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("qualityBadge",
                    "qualityBadge", reader)
                11 -> runtimeLabel = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("runtimeLabel",
                    "runtimeLabel", reader)
                12 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
                    "description", reader)
                13 -> isTrending = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isTrending",
                    "isTrending", reader)
                14 -> isFeatured = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isFeatured",
                    "isFeatured", reader)
                -1 -> {
                    // Unknown keys are dropped, name first and then value, so extra keys in the
                    // input do not stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace, leaving the reader positioned just after this object for the
        // caller.
        reader.endObject()
        // Every key is required. The checks run in the order listed, and the first missing key
        // throws missingProperty; for example, input lacking both title and genre reports title.
        return CachedMediaDto(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            tmdbId = tmdbId ?: throw Util.missingProperty("tmdbId", "tmdbId", reader),
            title = title ?: throw Util.missingProperty("title", "title", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader),
            posterUrl = posterUrl ?: throw Util.missingProperty("posterUrl", "posterUrl", reader),
            backdropUrl = backdropUrl ?: throw Util.missingProperty("backdropUrl", "backdropUrl", reader),
            rating = rating ?: throw Util.missingProperty("rating", "rating", reader),
            releaseYear = releaseYear ?: throw Util.missingProperty("releaseYear", "releaseYear", reader),
            genre = genre ?: throw Util.missingProperty("genre", "genre", reader),
            genres = genres ?: throw Util.missingProperty("genres", "genres", reader),
            qualityBadge = qualityBadge ?: throw Util.missingProperty("qualityBadge", "qualityBadge", reader),
            runtimeLabel = runtimeLabel ?: throw Util.missingProperty("runtimeLabel", "runtimeLabel", reader),
            description = description ?: throw Util.missingProperty("description", "description", reader),
            isTrending = isTrending ?: throw Util.missingProperty("isTrending", "isTrending", reader),
            isFeatured = isFeatured ?: throw Util.missingProperty("isFeatured", "isFeatured", reader),
        )
    }

    /**
     * A null top-level value is refused here. Callers who need null must wrap this adapter with
     * nullSafe(), which deals with null before this method is reached.
     */
    override fun toJson(writer: JsonWriter, value_: CachedMediaDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Writes all fifteen keys in the same order as options, each through the delegate fromJson
        // reads it with, so fromJson can read this output back.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("tmdbId")
        longAdapter.toJson(writer, value_.tmdbId)
        writer.name("title")
        stringAdapter.toJson(writer, value_.title)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("posterUrl")
        stringAdapter.toJson(writer, value_.posterUrl)
        writer.name("backdropUrl")
        stringAdapter.toJson(writer, value_.backdropUrl)
        writer.name("rating")
        doubleAdapter.toJson(writer, value_.rating)
        writer.name("releaseYear")
        intAdapter.toJson(writer, value_.releaseYear)
        writer.name("genre")
        stringAdapter.toJson(writer, value_.genre)
        writer.name("genres")
        listOfStringAdapter.toJson(writer, value_.genres)
        writer.name("qualityBadge")
        stringAdapter.toJson(writer, value_.qualityBadge)
        writer.name("runtimeLabel")
        stringAdapter.toJson(writer, value_.runtimeLabel)
        writer.name("description")
        stringAdapter.toJson(writer, value_.description)
        writer.name("isTrending")
        booleanAdapter.toJson(writer, value_.isTrending)
        writer.name("isFeatured")
        booleanAdapter.toJson(writer, value_.isFeatured)
        writer.endObject()
    }
}
