/*
 * Moves the item's path into or out of the selected set, assigning a newly built set so that
 * Compose observes the change.
 */
package com.obdetix.tracerec

import androidx.compose.runtime.MutableState

internal class ToggleSelectionAction(
    private val item: RecordingItem,
    private val selectedPaths: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedPaths.value = if (selectedPaths.value.contains(item.filePath)) {
            selectedPaths.value - item.filePath
        } else {
            selectedPaths.value + item.filePath
        }
    }
}
