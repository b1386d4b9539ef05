/*
 * The catalogue as CatalogCacheStore writes it to disk: the save time and each section's cached
 * entries, with the genre rows keyed by genre name.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CachedCatalogPayload(
    val savedAtMs: Long,
    val trending: List<CachedMediaDto>,
    val topRatedMovies: List<CachedMediaDto>,
    val popularMovies: List<CachedMediaDto>,
    val nowPlayingMovies: List<CachedMediaDto>,
    val popularTv: List<CachedMediaDto>,
    val topRatedTv: List<CachedMediaDto>,
    val genreMovies: Map<String, List<CachedMediaDto>>,
    val genreTv: Map<String, List<CachedMediaDto>>
)
