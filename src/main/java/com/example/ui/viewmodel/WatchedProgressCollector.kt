/*
 * Ends the watched progress stream by handing each emitted list to the view model's state holder.
 */
package com.example.ui.viewmodel

import com.example.data.WatchedProgress
import kotlinx.coroutines.flow.FlowCollector

/**
 * Publishes each watched progress list into the view model's state.
 */
internal class WatchedProgressCollector(
    private val viewModel: GlobalFlixViewModel
) : FlowCollector<List<WatchedProgress>> {
    override suspend fun emit(value: List<WatchedProgress>) {
        // Each emission replaces the previous list whole, and nothing is merged.
        viewModel._watchedProgress.value = value
    }
}
