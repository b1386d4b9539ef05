/*
 * Copies the UI state, replacing continueWatching with the given watched progress list.
 */
package com.example.ui.viewmodel

import com.example.data.WatchedProgress

internal fun globalFlixViewModelUiState5(state: GlobalFlixUiState, watched: List<WatchedProgress>): GlobalFlixUiState =
    state.copy(watchedProgress = watched)
