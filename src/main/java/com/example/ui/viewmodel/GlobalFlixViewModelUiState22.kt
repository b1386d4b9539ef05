/*
 * Copies the UI state, replacing videoSources with the given set.
 */
package com.example.ui.viewmodel

internal fun globalFlixViewModelUiState22(state: GlobalFlixUiState, exhausted: Set<String>): GlobalFlixUiState =
    state.copy(exhaustedSections = exhausted)
