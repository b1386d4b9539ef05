/*
 * Copies the UI state, setting only its catalogNoticeDismissed flag to the given value.
 */
package com.example.ui.viewmodel

internal fun withDismissed(state: GlobalFlixUiState, dismissed: Boolean) =
    state.copy(noticeDismissed = dismissed)
