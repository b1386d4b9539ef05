/*
 * Copies the UI state, setting only its noticeDismissed flag to the given value.
 */
package com.example.ui.viewmodel

internal fun withNoticeDismissed(state: GlobalFlixUiState, dismissed: Boolean) =
    state.copy(noticeDismissed = dismissed)
