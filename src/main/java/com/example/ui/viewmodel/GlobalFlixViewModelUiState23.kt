/*
 * Copies the UI state, replacing only videoAutoAdvanceMessage with msg.
 */
package com.example.ui.viewmodel

internal fun globalFlixViewModelUiState23(state: GlobalFlixUiState, msg: String): GlobalFlixUiState =
    state.copy(snackbarMessage = msg)
