/*
 * Copies the UI state, replacing exhaustedSections with the given set.
 */
package com.example.ui.viewmodel

internal fun withExhaustedSections(state: GlobalFlixUiState, exhausted: Set<String>): GlobalFlixUiState =
    state.copy(exhaustedSections = exhausted)
