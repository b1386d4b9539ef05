/*
 * Holds one fetch's catalog rows for movies and TV. Genre maps default to empty, and mergedAll
 * sits alongside.
 */
package com.example.data

import com.example.model.MediaItem
import com.example.model.StreamingGenre

/**
 * Only genreMovies and genreTv may be omitted; every list must be supplied.
 */
data class TmdbCatalogBundle(
    val trending: List<MediaItem>,
    val topRatedMovies: List<MediaItem>,
    val popularMovies: List<MediaItem>,
    val nowPlayingMovies: List<MediaItem>,
    val popularTv: List<MediaItem>,
    val topRatedTv: List<MediaItem>,
    /** Movies per genre. */
    val genreMovies: Map<StreamingGenre, List<MediaItem>> = emptyMap(),
    val genreTv: Map<StreamingGenre, List<MediaItem>> = emptyMap(),
    val mergedAll: List<MediaItem>,
)
