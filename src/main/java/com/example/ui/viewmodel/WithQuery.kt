/*
 * Joins a triple with a query string into one CatalogFilter.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem
import com.example.model.StreamingGenre

/**
 * The triple's first, second and third values become items, category and genre.
 */
internal fun withQuery(
    triple: Triple<List<MediaItem>, NavCategory, StreamingGenre>,
    query: String,
): CatalogFilter = CatalogFilter(
    items = triple.first,
    category = triple.second,
    genre = triple.third,
    query = query,
)
