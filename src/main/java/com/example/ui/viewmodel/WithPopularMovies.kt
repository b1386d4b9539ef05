/*
 * Copies the UI state, replacing livePopularMovies with the given list, nothing else.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem

internal fun withPopularMovies(state: GlobalFlixUiState, popularMovies: List<MediaItem>): GlobalFlixUiState =
    state.copy(livePopularMovies = popularMovies)
