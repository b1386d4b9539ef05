/*
 * Holds one cached media entry as a flat record of fifteen non-null properties; the annotation
 * asks Moshi to produce its JSON adapter.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CachedMediaDto(
    val id: String,
    val tmdbId: Long,
    val title: String,
    val type: String,
    val posterUrl: String,
    val backdropUrl: String,
    val rating: Double,
    val releaseYear: Int,
    val genre: String,
    val genres: List<String>,
    val qualityBadge: String,
    val runtimeLabel: String,
    val description: String,
    val isTrending: Boolean,
    val isFeatured: Boolean
)
