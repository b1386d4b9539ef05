/*
 * Returns the UI state copied, with its now playing list replaced by the given list.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem

/**
 * Updates the UI state with the current now playing list.
 */
internal class UiStateNowPlayingCombiner {
    suspend fun combine(
        state: GlobalFlixUiState,
        nowPlaying: List<MediaItem>
    ): GlobalFlixUiState {
        return state.copy(liveNowPlayingMovies = nowPlaying)
    }
}
