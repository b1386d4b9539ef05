/*
 * Copies the UI state, setting only its isLoadingMore flag to the given value.
 */
package com.example.ui.viewmodel

internal fun withLoadingMore(state: GlobalFlixUiState, loadingMore: Boolean) =
    state.copy(isLoadingMore = loadingMore)
