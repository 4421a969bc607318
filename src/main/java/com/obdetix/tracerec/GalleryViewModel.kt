/*
 * Holds the gallery screen's state in one StateFlow of GalleryUiState and changes it through
 * copy-based updates from coroutines in viewModelScope. Loading runs the repository listing on the
 * IO dispatcher, and item metadata is filled in afterward, one item at a time, as the screen asks
 * for it. Deletion takes two steps: a path is staged in pendingDeletePath and removed only when
 * confirmDelete runs, after which the list is patched locally and then reloaded. Transfers
 * likewise stage paths with startTransfer before executeTransfer copies them into a chosen
 * document tree. Results of deletes, transfers and failed loads reach the screen through message,
 * which clearMessage resets.
 */
package com.obdetix.tracerec

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class GalleryViewModel(application: Application) : AndroidViewModel(application) {
    private val appSettings = GlobalProperties(application)
    internal val repository = GalleryRepository(application)
    internal val deleteHelper = MediaStoreDeleteHelper(application)

    /**
     * Keeps the latest load so a new refresh cancels the one still running, and an older load's
     * result is not written over a newer list.
     */
    private var refreshJob: Job? = null

    private val _uiState = MutableStateFlow(GalleryUiState(isLoading = true))
    val uiState: StateFlow<GalleryUiState> = _uiState.asStateFlow()

    private var pendingTransferPaths: List<String> = emptyList()

    init {
        refresh()
    }

    fun refresh() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            try {
                val items = withContext(Dispatchers.IO) { repository.listRecordings() }
                _uiState.update { it.copy(items = items, isLoading = false) }
            } catch (e: Exception) {
                // Cancellation from a newer refresh is rethrown so it ends the coroutine instead
                // of being shown as a load error.
                if (e is CancellationException) throw e
                _uiState.update { it.copy(
                    isLoading = false,
                    message = e.localizedMessage ?: getApplication<Application>().getString(R.string.gallery_load_failed)
                )}
            }
        }
    }

    // Paths whose metadata extraction is currently running
    private val enrichingPaths = mutableSetOf<String>()
    // Limits concurrent metadata extractions to two
    private val metadataPermits = Semaphore(2)

    fun enrichMetadata(item: RecordingItem) {
        // Items that already have a duration count as enriched; add returns false for a path
        // already in the set, so each path has at most one extraction running at a time.
        if (item.durationMs != null) return
        val isNew = synchronized(enrichingPaths) { enrichingPaths.add(item.filePath) }
        if (!isNew) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                metadataPermits.withPermit {
                    val meta = VideoMetadataHelper.extract(getApplication<Application>(), item.filePath)
                    if (meta != null) {
                        // The match is by file path against the current list, so if the item was
                        // removed in the meantime the update changes nothing.
                        _uiState.update { state ->
                            state.copy(items = state.items.map { if (it.filePath == item.filePath) it.copy(
                                durationMs = meta.durationMs,
                                width = meta.width,
                                height = meta.height,
                                thumbnailPath = meta.thumbnailPath
                            ) else it })
                        }
                    }
                }
            } finally {
                // Removing the path in finally lets it be tried again even when extraction fails
                // or is cancelled; a null result leaves the duration null, so a later call
                // retries.
                synchronized(enrichingPaths) { enrichingPaths.remove(item.filePath) }
            }
        }
    }

    fun requestDelete(path: String) {
        _uiState.update { it.copy(pendingDeletePath = path) }
    }

    fun confirmDeleteFromPreview(path: String) = requestDelete(path)

    fun cancelDelete() {
        _uiState.update { it.copy(pendingDeletePath = null) }
    }

    fun confirmDelete() {
        val path = _uiState.value.pendingDeletePath ?: return
        // Clearing the staged path before launching means a second confirmDelete returns early
        // instead of deleting twice.
        _uiState.update { it.copy(pendingDeletePath = null) }
        viewModelScope.launch {
            val deleted = withContext(Dispatchers.IO) { deleteHelper.tryDelete(path) }
            if (deleted) {
                _uiState.update { it.copy(
                    items = it.items.filter { item -> item.filePath != path },
                    message = getApplication<Application>().getString(R.string.deleted)
                )}
                // The local filter updates the list at once, and refresh then reloads the full
                // listing.
                refresh()
            }
        }
    }

    fun deleteMultiple(paths: Set<String>) {
        if (paths.isEmpty()) return
        viewModelScope.launch {
            val successPaths = withContext(Dispatchers.IO) {
                // Each path is tried on its own; for example, with three paths where one delete
                // fails, successPaths holds two entries and the message reports 2.
                paths.filter { path -> deleteHelper.tryDelete(path) }
            }
            if (successPaths.isNotEmpty()) {
                _uiState.update { it.copy(
                    items = it.items.filter { item -> item.filePath !in successPaths },
                    message = getApplication<Application>().getString(R.string.deleted_files_count, successPaths.size)
                )}
                refresh()
            }
        }
    }

    fun startTransfer(paths: List<String>) {
        pendingTransferPaths = paths
    }

    fun executeTransfer(context: Context, targetTreeUri: Uri) {
        val paths = pendingTransferPaths
        if (paths.isEmpty()) return
        // Cleared before copying, so calling executeTransfer again without a new startTransfer
        // does nothing.
        pendingTransferPaths = emptyList()
        viewModelScope.launch {
            val successCount = withContext(Dispatchers.IO) {
                // Counts only copies that returned a non-null result; zero successes shows the
                // failure message instead of a count.
                paths.count { path -> FileHelper.copyFileToDirectory(context, path, targetTreeUri) != null }
            }
            _uiState.update { it.copy(
                message = if (successCount > 0) context.getString(R.string.transfer_success_count, successCount) else context.getString(R.string.transfer_failed)
            )}
        }
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }
}
