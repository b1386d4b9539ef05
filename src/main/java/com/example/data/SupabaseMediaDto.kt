/*
 * Describes one media row from the Supabase REST endpoint. Moshi maps its snake_case JSON keys
 * onto these properties.
 */
package com.example.data

import com.example.model.CustomEmbed
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property has a default, so a JSON object that lacks a key still decodes: type falls back
 * to "movie", tmdbId to 0, and the optional fields to null.
 */
@JsonClass(generateAdapter = true)
data class SupabaseMediaDto(
    @param:Json(name = "id") val id: String = "",
    @param:Json(name = "tmdb_id") val tmdbId: Long = 0,
    @param:Json(name = "title") val title: String = "",
    @param:Json(name = "type") val type: String = "movie",
    @param:Json(name = "poster_url") val posterUrl: String? = null,
    @param:Json(name = "backdrop_url") val backdropUrl: String? = null,
    @param:Json(name = "rating") val rating: Double? = null,
    @param:Json(name = "release_year") val releaseYear: Int? = null,
    @param:Json(name = "genre") val genre: String? = null,
    @param:Json(name = "description") val description: String? = null,
    @param:Json(name = "custom_embeds") val customEmbeds: List<CustomEmbed>? = null,
)
