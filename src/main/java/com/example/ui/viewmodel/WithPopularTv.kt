/*
 * Copies the UI state, replacing only its livePopularTv list with the given items.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem

internal fun withPopularTv(state: GlobalFlixUiState, tv: List<MediaItem>) = state.copy(livePopularTv = tv)
