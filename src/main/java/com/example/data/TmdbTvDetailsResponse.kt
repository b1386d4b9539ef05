package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * TMDB TV details response with its season summaries.
 */
@JsonClass(generateAdapter = true)
data class TmdbTvDetailsResponse(
    @Json(name = "id") val id: Long = 0L,
    @Json(name = "number_of_seasons") val numberOfSeasons: Int = 1,
    @Json(name = "seasons") val seasons: List<TmdbSeasonSummary>? = emptyList()
)
