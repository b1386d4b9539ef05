/*
 * Converts TmdbTvDetailsResponse to and from a JSON object with the keys id, number_of_seasons and
 * seasons. fromJson matches each key against the options list and reads its value with the Long,
 * Int or list adapter. Every key it reads clears one bit of a mask; if all three were read, it
 * calls the constructor directly, and otherwise it passes the mask to the cached defaults
 * constructor so that missing keys take the class defaults. toJson writes the same three keys from
 * the object's properties.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * A [JsonAdapter] for [TmdbTvDetailsResponse] with Moshi.
 */
public class TmdbTvDetailsResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<TmdbTvDetailsResponse>() {
    /**
     * The positions here (0 for id, 1 for number_of_seasons, 2 for seasons) are the values
     * selectName returns and the branches in fromJson depend on them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "number_of_seasons",
        "seasons")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "numberOfSeasons")

    /**
     * The adapter is requested for List<TmdbSeasonSummary>, so each element goes through whatever
     * adapter Moshi provides for TmdbSeasonSummary.
     */
    private val seasonsAdapter: JsonAdapter<List<TmdbSeasonSummary>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            TmdbSeasonSummary::class.java), emptySet(), "seasons")

    /**
     * Filled on the first fromJson call that has a missing key and reused afterwards; volatile
     * publishes the reference to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<TmdbTvDetailsResponse>? = null
    public override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("TmdbTvDetailsResponse").append(')') }

    public override fun fromJson(reader: JsonReader): TmdbTvDetailsResponse {
        // These starting values only fill primitive argument slots; when a key is absent its bit
        // stays set and the class default (0L, 1 or an empty list) replaces them.
        var id: Long? = 0L
        var numberOfSeasons: Int? = 0
        var seasons: List<TmdbSeasonSummary>? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for id throws, and the error names both the property and the
                    // JSON key.
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    numberOfSeasons = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("numberOfSeasons", "number_of_seasons", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // An explicit "seasons": null is stored as null, while an absent key yields
                    // the empty-list default, so callers can receive either.
                    seasons = seasonsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // All three keys read leaves only bits 3 and up set, giving 0xfffffff8, and no defaults
        // are needed.
        if (mask0 == 0xfffffff8.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return TmdbTvDetailsResponse(
                id = id!!,
                numberOfSeasons = numberOfSeasons!!,
                seasons = seasons
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<TmdbTvDetailsResponse> = this.constructorRef ?:
                    TmdbTvDetailsResponse::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, List::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // JSON holding only id gives the mask 0xfffffffe; bits 1 and 2 stay set, so
            // numberOfSeasons becomes 1 and seasons an empty list.
            return localConstructor.newInstance(
                id,
                numberOfSeasons,
                seasons,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    public override fun toJson(writer: JsonWriter, value_: TmdbTvDetailsResponse?) {
        // Null is refused rather than written as JSON null; per the message, a nullSafe() wrapper
        // handles null values.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("number_of_seasons")
        intAdapter.toJson(writer, value_.numberOfSeasons)
        writer.name("seasons")
        // The list, or null, is serialised element by element through seasonsAdapter.
        seasonsAdapter.toJson(writer, value_.seasons)
        writer.endObject()
    }
}
