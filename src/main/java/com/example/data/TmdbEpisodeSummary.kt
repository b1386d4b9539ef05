/*
 * Moshi model for one episode: its number, defaulting to 1, and an optional name.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TmdbEpisodeSummary(
    @Json(name = "episode_number") val episodeNumber: Int = 1,
    @Json(name = "name") val name: String? = null,
)
