/*
 * Copies the UI state, replacing only its topTv list with the given items.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem

internal fun withTopTv(state: GlobalFlixUiState, topTv: List<MediaItem>) = state.copy(liveTopRatedTv = topTv)
