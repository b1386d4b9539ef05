/*
 * Joins a triple with a query string into one GlobalFlixViewModelUiState3Quad.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem
import com.example.model.StreamingGenre

/**
 * The triple's first, second and third values become items, category and genre.
 */
internal fun globalFlixViewModelUiState3(
    triple: Triple<List<MediaItem>, NavCategory, StreamingGenre>,
    query: String,
): GlobalFlixViewModelUiState3Quad = GlobalFlixViewModelUiState3Quad(
    items = triple.first,
    category = triple.second,
    genre = triple.third,
    query = query,
)
