/*
 * Feeds Bluetooth search results into Compose state: each result shows the device dialog, hides
 * the progress indicator and appends its name and address.
 */
package com.syrafen.kailiota

import androidx.compose.runtime.MutableState
import com.inuker.bluetooth.library.search.SearchResult
import kotlinx.coroutines.flow.FlowCollector

internal class SearchResultCollector(
    private val showListDialog: MutableState<Boolean>,
    private val showProgress: MutableState<Boolean>,
    private val foundDevices: MutableState<List<Pair<String, String>>>,
) : FlowCollector<SearchResult> {
    override suspend fun emit(result: SearchResult) {
        if (!showListDialog.value) {
            showListDialog.value = true
        }
        if (showProgress.value) {
            showProgress.value = false
        }
        // Assigns a new list so the state registers a change; repeated results for one device are
        // appended again.
        foundDevices.value = foundDevices.value + Pair(result.name, result.address)
    }
}
