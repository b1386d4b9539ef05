/*
 * Copies the UI state, replacing only its catalogSource with the given data source.
 */
package com.example.ui.viewmodel

import com.example.data.CatalogDataSource

internal fun withSource(state: GlobalFlixUiState, source: CatalogDataSource) = state.copy(catalogSource = source)
