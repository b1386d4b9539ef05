/*
 * Copies the UI state, replacing only its liveSearchResults list with the given items.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem

internal fun withSearchResults(state: GlobalFlixUiState, searchResults: List<MediaItem>) =
    state.copy(liveSearchResults = searchResults)
