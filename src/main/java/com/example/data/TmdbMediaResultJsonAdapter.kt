/*
 * Converts between JSON objects and TmdbMediaResult with Moshi, matching keys by index against a
 * fixed option table and writing each property back under its snake_case name. fromJson collects
 * values into locals and clears one bit of a mask per key seen. If all twelve keys appeared, it
 * calls the primary constructor directly; otherwise it calls Kotlin's synthetic defaults
 * constructor through reflection, so missing properties take their declared defaults. That
 * constructor is looked up once and cached in a volatile field that every call shares.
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
 * Generated Moshi JSON adapter for [TmdbMediaResult].
 */
class TmdbMediaResultJsonAdapter(moshi: Moshi) : JsonAdapter<TmdbMediaResult>() {
    /**
     * The index order here must match the when branches in fromJson and the mask bits: key i
     * clears bit i.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "media_type", "title", "name", "poster_path", "backdrop_path",
        "vote_average", "release_date", "first_air_date", "overview", "genre_ids", "vote_count"
    )

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "id")
    /**
     * Shared by all eight String? properties.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "mediaType")
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "voteAverage")
    /**
     * Built as List<Integer> with boxed elements, because generic type arguments cannot be
     * primitive.
     */
    private val nullableListOfIntAdapter: JsonAdapter<List<Int>?> = moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType), emptySet(), "genreIds")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "voteCount")

    @Volatile
    private var constructorRef: Constructor<TmdbMediaResult>? = null

    override fun fromJson(reader: JsonReader): TmdbMediaResult {
        // Starts at 0L, so the id!! assertions below hold even when the key is absent; in that
        // case the mask still selects the declared default.
        var id: Long? = 0L
        var mediaType: String? = null
        var title: String? = null
        var name: String? = null
        var posterPath: String? = null
        var backdropPath: String? = null
        var voteAverage: Double? = null
        var releaseDate: String? = null
        var firstAirDate: String? = null
        var overview: String? = null
        var genreIds: List<Int>? = null
        var voteCount: Int? = null

        // Starts at -1, with all 32 bits set, and each recognized key clears its own bit, so a bit
        // still set means that parameter takes its default. For example, if only id and title are
        // present, bits 0 and 2 are cleared and the mask is 0xFFFFFFFA.
        var mask0 = -1 // Bits defining unassigned parameters
        reader.beginObject()
        while (reader.hasNext()) {
            // A duplicate key overwrites the earlier value, and clearing its bit again changes
            // nothing.
            when (reader.selectName(options)) {
                0 -> {
                    id = longAdapter.fromJson(reader)
                    // An explicit JSON null is rejected for id only; the other keys accept null.
                    if (id == null) throw Util.unexpectedNull("id", "id", reader)
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    mediaType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    posterPath = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFEF.toInt()
                }
                5 -> {
                    backdropPath = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFDF.toInt()
                }
                6 -> {
                    voteAverage = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFFBF.toInt()
                }
                7 -> {
                    releaseDate = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFF7F.toInt()
                }
                8 -> {
                    firstAirDate = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFEFF.toInt()
                }
                9 -> {
                    overview = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFDFF.toInt()
                }
                10 -> {
                    // An explicit null still clears the bit, so null overrides the default here:
                    // "genre_ids": null gives null, not an empty list.
                    genreIds = nullableListOfIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFFBFF.toInt()
                }
                11 -> {
                    voteCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xFFFFF7FF.toInt()
                }
                -1 -> {
                    // selectName returns -1 for names not in options, and both the name and its
                    // value are skipped, so extra fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // This value is -1 with only the low twelve bits cleared, meaning every key appeared. No
        // defaults are needed, and the direct call avoids reflection.
        if (mask0 == 0xFFFFF000.toInt()) {
            return TmdbMediaResult(
                id = id!!,
                mediaType = mediaType,
                title = title,
                name = name,
                posterPath = posterPath,
                backdropPath = backdropPath,
                voteAverage = voteAverage,
                releaseDate = releaseDate,
                firstAirDate = firstAirDate,
                overview = overview,
                genreIds = genreIds,
                voteCount = voteCount
            )
        }

        var constructor = constructorRef
        if (constructor == null) {
            // The parameter types must mirror the synthetic constructor Kotlin emits for default
            // arguments: the twelve property types in order, then an int mask, then the marker. id
            // is a primitive long because it is non-null.
            constructor = TmdbMediaResult::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, Double::class.javaObjectType, String::class.java, String::class.java, String::class.java,
                List::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            constructorRef = constructor
        }

        // Passing the mask lets the constructor substitute the default for each bit still set; the
        // marker argument is always null.
        return constructor.newInstance(
            id!!,
            mediaType,
            title,
            name,
            posterPath,
            backdropPath,
            voteAverage,
            releaseDate,
            firstAirDate,
            overview,
            genreIds,
            voteCount,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: TmdbMediaResult?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        // Writes all twelve names in a fixed order and hands null properties to their adapters;
        // whether those nulls appear depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value.id)
        
        writer.name("media_type")
        nullableStringAdapter.toJson(writer, value.mediaType)
        
        writer.name("title")
        nullableStringAdapter.toJson(writer, value.title)
        
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        
        writer.name("poster_path")
        nullableStringAdapter.toJson(writer, value.posterPath)
        
        writer.name("backdrop_path")
        nullableStringAdapter.toJson(writer, value.backdropPath)
        
        writer.name("vote_average")
        nullableDoubleAdapter.toJson(writer, value.voteAverage)
        
        writer.name("release_date")
        nullableStringAdapter.toJson(writer, value.releaseDate)
        
        writer.name("first_air_date")
        nullableStringAdapter.toJson(writer, value.firstAirDate)
        
        writer.name("overview")
        nullableStringAdapter.toJson(writer, value.overview)
        
        writer.name("genre_ids")
        nullableListOfIntAdapter.toJson(writer, value.genreIds)
        
        writer.name("vote_count")
        nullableIntAdapter.toJson(writer, value.voteCount)
        
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(TmdbMediaResult)"
}
