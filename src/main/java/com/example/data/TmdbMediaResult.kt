/*
 * Holds one media entry decoded from JSON. Snake_case keys map to camelCase properties through
 * @Json, and every property has a default, so keys that are absent still deserialize.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * genreIds becomes an empty list only when its key is absent; an explicit null in the JSON stays
 * null.
 */
@JsonClass(generateAdapter = true)
data class TmdbMediaResult(
    val id: Long = 0,
    @Json(name = "media_type") val mediaType: String? = null,
    val title: String? = null,
    val name: String? = null,
    @Json(name = "poster_path") val posterPath: String? = null,
    @Json(name = "backdrop_path") val backdropPath: String? = null,
    @Json(name = "vote_average") val voteAverage: Double? = null,
    @Json(name = "release_date") val releaseDate: String? = null,
    @Json(name = "first_air_date") val firstAirDate: String? = null,
    val overview: String? = null,
    @Json(name = "genre_ids") val genreIds: List<Int>? = emptyList(),
    @Json(name = "vote_count") val voteCount: Int? = null
)
