/*
 * Holds a media item list together with its navigation category, genre and query string.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem
import com.example.model.StreamingGenre

class CatalogFilter(
    val items: List<MediaItem>,
    val category: NavCategory,
    val genre: StreamingGenre,
    val query: String,
)
