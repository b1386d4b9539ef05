/*
 * Converts TmdbSeasonSummary to and from a JSON object with the keys season_number, episode_count
 * and name. fromJson reads the keys in any order through the shared name options and the cached
 * Int and String adapters. It records in a bit mask which keys appeared, then calls the primary
 * constructor when all three were seen, or the reflective defaults constructor otherwise. toJson
 * writes the three keys back in a fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * A [JsonAdapter] for [TmdbSeasonSummary] with Moshi.
 */
public class TmdbSeasonSummaryJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<TmdbSeasonSummary>() {
    /**
     * selectName returns the position of the matched key in this list, so this order must match
     * the 0, 1 and 2 branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("season_number",
        "episode_count", "name")

    /**
     * One Int adapter serves both season_number and episode_count.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "seasonNumber")

    private val nameAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "name")

    /**
     * Holds the defaults constructor after its first reflective lookup, so later reads skip
     * getDeclaredConstructor; volatile makes the stored reference visible across threads.
     */
    @Volatile
    private var constructorRef: Constructor<TmdbSeasonSummary>? = null
    public override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("TmdbSeasonSummary").append(')') }

    public override fun fromJson(reader: JsonReader): TmdbSeasonSummary {
        var seasonNumber: Int? = 0
        var episodeCount: Int? = 0
        var name: String? = null
        // A set bit means the parameter was not read and should take its default: bit 0 is
        // season_number, bit 1 episode_count, bit 2 name.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for this non-null Int throws here instead of falling back to a
                    // default.
                    seasonNumber = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("seasonNumber", "season_number", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    episodeCount = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("episodeCount", "episode_count", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // name accepts null, so an explicit JSON null is kept and still clears its bit
                    // as read.
                    name = nameAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // With all three keys read, -1 loses its low three bits and becomes 0xfffffff8.
        if (mask0 == 0xfffffff8.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return TmdbSeasonSummary(
                seasonNumber = seasonNumber!!,
                episodeCount = episodeCount!!,
                name = name
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<TmdbSeasonSummary> = this.constructorRef ?:
                    TmdbSeasonSummary::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask tells the constructor which arguments to replace with defaults. For
            // example, with only season_number and name read, the mask is 0xfffffffa, bit 1 stays
            // set, and episodeCount takes its default while the placeholder 0 is ignored.
            return localConstructor.newInstance(
                seasonNumber,
                episodeCount,
                name,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    /**
     * Keys are written in a fixed order, whatever order they were read in.
     */
    public override fun toJson(writer: JsonWriter, value_: TmdbSeasonSummary?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("season_number")
        intAdapter.toJson(writer, value_.seasonNumber)
        writer.name("episode_count")
        intAdapter.toJson(writer, value_.episodeCount)
        writer.name("name")
        nameAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
