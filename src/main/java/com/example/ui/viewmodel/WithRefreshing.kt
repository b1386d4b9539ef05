/*
 * Copies the UI state, setting only its isRefreshingCatalog flag to the given value.
 */
package com.example.ui.viewmodel

internal fun withRefreshing(state: GlobalFlixUiState, refreshing: Boolean) =
    state.copy(isRefreshingCatalog = refreshing)
