package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Data model representing the details of a single season and its episodes.
 */
@JsonClass(generateAdapter = true)
data class TmdbSeasonDetailsResponse(
    @Json(name = "season_number") val seasonNumber: Int = 1,
    @Json(name = "episodes") val episodes: List<TmdbEpisodeSummary>? = emptyList()
)
