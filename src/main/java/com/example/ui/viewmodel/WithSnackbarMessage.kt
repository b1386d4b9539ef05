/*
 * Copies the UI state, replacing only snackbarMessage with msg.
 */
package com.example.ui.viewmodel

internal fun withSnackbarMessage(state: GlobalFlixUiState, msg: String): GlobalFlixUiState =
    state.copy(snackbarMessage = msg)
