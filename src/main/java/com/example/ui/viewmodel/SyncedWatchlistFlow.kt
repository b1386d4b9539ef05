/*
 * Exposes a media list flow as a flow of Synced stream states, collecting the source afresh on
 * each collect call.
 */
package com.example.ui.viewmodel

import com.example.model.WatchlistItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncedWatchlistFlow(
    private val source: Flow<List<WatchlistItem>>,
) : Flow<WatchlistStreamState> {
    override suspend fun collect(collector: FlowCollector<WatchlistStreamState>) {
        source.collect(SyncedWatchlistCollector(collector))
    }
}
