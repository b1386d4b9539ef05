/*
 * Replaces watchlistIds with guestIds unless signed in, which returns state unchanged.
 */
package com.example.ui.viewmodel

internal fun withGuestWatchlist(state: GlobalFlixUiState, guestIds: Set<String>): GlobalFlixUiState =
    if (state.isSignedIn) state else state.copy(watchlistIds = guestIds)
