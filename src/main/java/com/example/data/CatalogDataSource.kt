/*
 * Two labels for the origin of catalog data, held in CatalogResult.source.
 */
package com.example.data

enum class CatalogDataSource {
    LIVE_SUPABASE,
    PREVIEW_FALLBACK,
}
