/*
 * Copies the UI state, storing the movies list as trendingTvShows.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem

internal fun globalFlixViewModelUiState8(state: GlobalFlixUiState, movies: List<MediaItem>): GlobalFlixUiState =
    state.copy(liveTopMovies = movies)
