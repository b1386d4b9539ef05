/*
 * Persists a catalog bundle through the view model's cache store, and does nothing when that store
 * is null.
 */
package com.example.ui.viewmodel

import com.example.data.TmdbCatalogBundle

/**
 * Writes a refreshed catalog bundle to the cache store, if one is available.
 */
internal class CatalogCacheSaver(
    private val viewModel: GlobalFlixViewModel,
    private val tmdbBundle: TmdbCatalogBundle
) {
    suspend fun save() {
        viewModel.catalogCacheStore?.save(tmdbBundle)
    }
}
