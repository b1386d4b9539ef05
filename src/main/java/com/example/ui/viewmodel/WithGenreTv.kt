/*
 * Copies the UI state, replacing only its liveGenreTv map of per-genre items with the given one.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem
import com.example.model.StreamingGenre

internal fun withGenreTv(
    state: GlobalFlixUiState,
    genreTv: Map<StreamingGenre, List<MediaItem>>
) = state.copy(liveGenreTv = genreTv)
