/*
 * Copies the UI state, storing the movies list as liveTopMovies.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem

internal fun withTopMovies(state: GlobalFlixUiState, movies: List<MediaItem>): GlobalFlixUiState =
    state.copy(liveTopMovies = movies)
