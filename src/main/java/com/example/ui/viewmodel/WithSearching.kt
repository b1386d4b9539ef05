/*
 * Copies the UI state, setting only its isSearchingLive flag to the given value.
 */
package com.example.ui.viewmodel

internal fun withSearching(state: GlobalFlixUiState, searching: Boolean) = state.copy(isSearchingLive = searching)
