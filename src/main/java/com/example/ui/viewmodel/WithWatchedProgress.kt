/*
 * Copies the UI state, replacing watchedProgress with the given watched progress list.
 */
package com.example.ui.viewmodel

import com.example.data.WatchedProgress

internal fun withWatchedProgress(state: GlobalFlixUiState, watched: List<WatchedProgress>): GlobalFlixUiState =
    state.copy(watchedProgress = watched)
