/*
 * Bundles catalog items with their data source and an optional status note.
 */
package com.example.data

import com.example.model.MediaItem

data class CatalogResult(
    val items: List<MediaItem>,
    val source: CatalogDataSource,
    val message: String? = null,
)
