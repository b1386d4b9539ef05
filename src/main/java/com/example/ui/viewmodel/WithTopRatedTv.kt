/*
 * Copies the UI state, replacing only its liveTopRatedTv list with the given items.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem

internal fun withTopRatedTv(state: GlobalFlixUiState, topTv: List<MediaItem>) = state.copy(liveTopRatedTv = topTv)
