/*
 * Copies the UI state, replacing only catalogNotice; passing null stores null there.
 */
package com.example.ui.viewmodel

internal fun withNotice(state: GlobalFlixUiState, notice: String?) = state.copy(catalogNotice = notice)
