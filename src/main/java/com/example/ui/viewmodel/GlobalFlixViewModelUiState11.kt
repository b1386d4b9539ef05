/*
 * Copies the UI state, replacing only its tv list with the given items.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem

internal fun withTv(state: GlobalFlixUiState, tv: List<MediaItem>) = state.copy(livePopularTv = tv)
