/*
 * Copies the UI state, replacing only its liveGenreMovies map, keyed by streaming genre, with the
 * given map.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem
import com.example.model.StreamingGenre

internal fun withGenreMovies(
    state: GlobalFlixUiState,
    genreMovies: Map<StreamingGenre, List<MediaItem>>
) = state.copy(liveGenreMovies = genreMovies)
