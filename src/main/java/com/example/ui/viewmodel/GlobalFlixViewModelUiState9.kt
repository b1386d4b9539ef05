/*
 * Copies the UI state, replacing popularMovies with the given list, nothing else.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem

internal fun globalFlixViewModelUiState9(state: GlobalFlixUiState, popularMovies: List<MediaItem>): GlobalFlixUiState =
    state.copy(livePopularMovies = popularMovies)
