/*
 * Shows the recordings held in the GalleryViewModel state as a four-column grid with a summary
 * bar, and lets the user open, share, delete or transfer them one at a time or as a batch.
 * Selection mode, the selected paths and the batch-delete flag live in local Compose state.
 * Recording data, loading flags, messages and the pending single delete come from the view model's
 * uiState. A transfer runs in two steps: startTransfer receives the paths, then the folder
 * picker's result calls executeTransfer with the chosen destination. Grid tiles decode their
 * thumbnails on the IO dispatcher through decodeThumbnail, which downsamples by powers of two
 * before loading the pixels.
 */
package com.obdetix.tracerec

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * GalleryScreen — 回放模块（总览）
 * 功能：归档视频总览、分享、删除、转移到外置存储、回放调用
 */
@Composable
fun GalleryScreen(
    onOpenPreview: (previewFilePath: String, previewUris: List<String>) -> Unit,
    galleryViewModel: GalleryViewModel = viewModel(),
    modifier: Modifier = Modifier,
    onRequestStart: (() -> Unit)? = null,
    isActive: Boolean = true
) {
    // Every emission from the view model's state flow recomposes the screen, so items, loading,
    // message and pendingDeletePath below always reflect the latest state.
    val uiState by galleryViewModel.uiState.collectAsState()
    val context = LocalContext.current
    
    // Selection state
    var isSelectionMode by remember { mutableStateOf(false) }
    // Holds filePath strings, which may be plain paths or "content:" URI strings. Each change
    // assigns a new set instead of mutating the old one, because mutableStateOf only notices a new
    // value being assigned.
    var selectedPaths by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Only gates the batch confirmation dialog at the end of the screen; the deletion itself
    // happens when that dialog is confirmed.
    var showBatchDelete by remember { mutableStateOf(false) }

    // The folder picker returns only a destination tree URI, so the paths to move must already be
    // stored through startTransfer before launch is called. A cancelled picker gives null, which
    // does nothing and leaves the selection in place.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        uri?.let {
            // A failure to persist the grant is swallowed. The transfer still runs using the
            // temporary grant that the picker result gives for this session.
            try {
                context.contentResolver.takePersistableUriPermission(
                    it,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (e: Exception) {
                // 持久化权限失败时仍继续转移
            }
            // Selection is cleared after handing the destination to the view model, so the toolbar
            // returns to normal mode whether or not the transfer later succeeds.
            galleryViewModel.executeTransfer(context, it)
            isSelectionMode = false
            selectedPaths = emptySet()
        }
    }
    
    // 消息通知
    LaunchedEffect(uiState.message) {
        // The effect is keyed on the message, and clearing it sets it to null, so the same text
        // sent again later still changes the key and shows again. Meanwhile the null pass skips
        // the toast.
        uiState.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            galleryViewModel.clearMessage()
        }
    }

    val gridState = rememberLazyGridState()
    
    // 读取缓存周期设置 (默认 7 天)
    val cleanupCycle = remember(context) { 
        // Read once per context because of remember(context), so a change made to this preference
        // elsewhere is not seen until the screen gets a new context. 7 is the fallback when the
        // key was never written.
        val prefs = context.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)
        prefs.getInt("file_cleanup_cycle", 7)
    }
        
    val cycleCustomFormatted = stringResource(R.string.cleanup_cycle_days, cleanupCycle)
    val cyclePermanentText = stringResource(R.string.cleanup_cycle_permanent)
        
    // A cycle of 0 selects the permanent text; any other value, for example 7, uses the days
    // string formatted with that number.
    val cycleText = if (cleanupCycle == 0) {
        cyclePermanentText
    } else {
        cycleCustomFormatted
    }

    // Clear selection if list becomes empty (e.g. deletion)
    androidx.compose.runtime.LaunchedEffect(uiState.items) {
        // Runs whenever the item list changes. An empty list, for example after deleting the last
        // recording, forces the screen out of selection mode so the toolbar cannot act on paths
        // that no longer exist.
        if (uiState.items.isEmpty()) {
            isSelectionMode = false
            selectedPaths = emptySet()
        }
    }

    Box(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceContainerLowest), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .padding(top = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // --- 浮动顶部栏 (标题 + 多选工具) ---
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Refresh calls the view model directly and works in both modes; the icon has no
                // content description.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 页面大标题 (不在多选模式下隐藏)
                    Text(
                        text = stringResource(R.string.media_library_title),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    )
                    IconButton(
                        onClick = { galleryViewModel.refresh() }
                    ) {
                         Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                    }
                }

                // 多选模式下显示已选数量，否则在有录像时显示进入多选的按钮
                if (isSelectionMode) {
                    // Counts selected paths, not visible items, so it can include paths whose
                    // recordings have just disappeared from the list.
                    Text(
                        text = stringResource(R.string.selected_items_count, selectedPaths.size),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    )
                } else if (uiState.items.isNotEmpty()) {
                    // The button that enters selection mode appears only when there is at least
                    // one recording; with an empty list nothing is shown on the right.
                    TextButton(
                        onClick = { isSelectionMode = true }
                    ) {
                        Icon(Icons.Filled.Check, contentDescription = stringResource(R.string.multi_select))
                    }
                }
            }

            // --- 顶部信息栏 / 控制项栏 ---
            val totalSizeMB = remember(uiState.items) { uiState.items.sumOf { it.fileSizeBytes } / (1024.0 * 1024.0) }
            // totalSizeMB is recomputed only when items change: the sum of fileSizeBytes divided
            // by 1024², for example two files of 524288000 bytes give 1000.0.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceContainer,
                border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The same 32dp row hosts either the selection toolbar, centered, or the
                    // folder icon with summary text spaced 12dp apart.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(32.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = if (isSelectionMode) Arrangement.Center else Arrangement.spacedBy(12.dp)
                    ) {
                        if (isSelectionMode) {
                             // Select All (Shifted to Left)
                             val isAllSelected = selectedPaths.size == uiState.items.size && uiState.items.isNotEmpty()
                             // isAllSelected compares sizes only, so the button toggles between an
                             // empty set and every current filePath. With 5 items and 5 selected
                             // it clears the set; with 4 of 5 selected it selects all 5.
                             TextButton(
                                 onClick = {
                                     if (isAllSelected) selectedPaths = emptySet()
                                     else selectedPaths = uiState.items.map { it.filePath }.toSet()
                                 }
                             ) {
                                 Text(stringResource(if (isAllSelected) R.string.deselect_all else R.string.select_all), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                             }
                             
                             VerticalDivider(modifier = Modifier.height(16.dp), thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f))

                            // Cancel Selection
                            TextButton(
                                onClick = {
                                    isSelectionMode = false
                                    selectedPaths = emptySet()
                                }
                            ) {
                                Text(stringResource(R.string.cancel_selection))
                            }

                            VerticalDivider(modifier = Modifier.height(16.dp), thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f))

                            // Batch Share
                            IconButton(
                                onClick = {
                                    if (selectedPaths.size == 1) {
                                        // A single selection goes through ShareHelper.shareVideo.
                                        // Two or more show a toast first and then go through
                                        // shareMultipleFiles. The button is disabled when nothing
                                        // is selected.
                                        ShareHelper.shareVideo(context, selectedPaths.first())
                                    } else {
                                        Toast.makeText(context, R.string.toast_batch_share_fallback, Toast.LENGTH_LONG).show()
                                        shareMultipleFiles(context, selectedPaths.toList())
                                    }
                                },
                                enabled = selectedPaths.isNotEmpty()
                            ) {
                                Icon(
                                    Icons.Default.Share,
                                    contentDescription = "Batch Share",
                                    tint = if (selectedPaths.isNotEmpty()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                                )
                            }

                            VerticalDivider(modifier = Modifier.height(16.dp), thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f))

                            // Batch Delete
                            IconButton(
                                onClick = { showBatchDelete = true },
                                enabled = selectedPaths.isNotEmpty()
                            ) {
                                // Deleting from the toolbar only raises the confirmation flag; the
                                // paths are passed to the view model when that dialog is
                                // confirmed.
                                Icon(
                                    Icons.Default.Delete,
                                    contentDescription = "Batch Delete",
                                    tint = if (selectedPaths.isNotEmpty()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline
                                )
                            }

                            // Order matters for transfer: startTransfer gets the selected paths
                            // first, then launch(null) opens the picker with no starting folder,
                            // and the picker callback supplies only the destination.
                            VerticalDivider(modifier = Modifier.height(16.dp), thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f))

                            // External Transfer
                            IconButton(
                                onClick = {
                                    galleryViewModel.startTransfer(selectedPaths.toList())
                                    launcher.launch(null)
                                },
                                enabled = selectedPaths.isNotEmpty()
                            ) {
                                Icon(
                                    Icons.Filled.OpenInNew,
                                    contentDescription = "Batch Transfer",
                                    tint = if (selectedPaths.isNotEmpty()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                                )
                            }
                        } else {
                            // 左上角文件夹图标，使用 PrimaryContainer 淡色背景
                            androidx.compose.material3.Surface(
                                modifier = Modifier.size(32.dp),
                                shape = RoundedCornerShape(10.dp),
                                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)
                            ) {
                                Icon(
                                    Icons.Default.DriveFileMove, 
                                    contentDescription = null, 
                                    modifier = Modifier.padding(4.dp), 
                                    tint = MaterialTheme.colorScheme.primary
                                )
                            }

                            Column {
                                // While loading, a placeholder string replaces the count.
                                // Otherwise the count and the size in MB are formatted by the
                                // string resource.
                                Text(
                                    text = if (uiState.isLoading) stringResource(R.string.loading_recordings) else stringResource(R.string.recordings_count_format, uiState.items.size, totalSizeMB),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // The second line shows the empty-list hint or the cleanup cycle
                                // text chosen above.
                                Text(
                                    text = if (uiState.items.isEmpty()) stringResource(R.string.no_recordings_hint) else cycleText,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }

            // --- 顶部与网格间距拉开 ---
            Spacer(modifier = Modifier.height(8.dp))

            // Fixed at four columns with 7dp vertical and 6dp horizontal gaps; the 10dp bottom
            // padding keeps the last row off the edge.
            LazyVerticalGrid(
                state = gridState,
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxSize(),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Items are keyed by filePath so each tile's remembered thumbnail stays with its
                // recording when the list changes, and Compose requires these keys to be unique.
                // The effect just below reruns enrichIfActive whenever isActive, the path or
                // durationMs changes.
                items(uiState.items, key = { it.filePath }) { item ->
                    LaunchedEffect(isActive, item.filePath, item.durationMs) { enrichIfActive(isActive, galleryViewModel, item) }
                    // Opening passes the tapped path plus a playlist of recordings whose File
                    // parent equals the tapped one, sorted newest first by modifiedAtMs. For
                    // example, three files in one folder modified at 100, 300 and 200 are passed
                    // in the order 300, 200, 100.
                    GalleryGridItem(
                        item = item,
                        onOpen = {
                            val targetFile = java.io.File(item.filePath)
                            val parentDir = targetFile.parentFile
                            
                            // 收集同一目录下的录像，按时间倒序
                            val sameDirItems = uiState.items.filter {
                                // Compares File objects, which means comparing path strings. A
                                // "content:" URI string is split on '/' like a path, so URIs group
                                // by their text prefix.
                                java.io.File(it.filePath).parentFile == parentDir
                            }.sortedByDescending { it.modifiedAtMs }
                            
                            onOpenPreview(item.filePath, sameDirItems.map { it.filePath })
                        },
                        onShare = {
                            ShareHelper.shareVideo(context, item.filePath)
                        },
                        onTransfer = {
                            val paths = if (selectedPaths.isNotEmpty()) selectedPaths.toList()
                                       else listOf(item.filePath)
                            galleryViewModel.startTransfer(paths)
                            launcher.launch(null)
                        },
                        onDelete = {
                            val exists = if (item.filePath.startsWith("content:")) DocumentFile.fromSingleUri(context, Uri.parse(item.filePath))?.exists() == true
                                         else java.io.File(item.filePath).exists()
                            if (exists) {
                                // For a file that exists, the view model is asked to set
                                // pendingDeletePath, which opens the single-delete dialog below.
                                // For a missing file, a toast is shown and the list is refreshed
                                // so the stale tile goes away.
                                galleryViewModel.confirmDeleteFromPreview(item.filePath)
                            } else {
                                Toast.makeText(context, R.string.file_missing, Toast.LENGTH_SHORT).show()
                                galleryViewModel.refresh()
                            }
                        },
                        isSelectionMode = isSelectionMode,
                        isSelected = selectedPaths.contains(item.filePath),
                        onToggleSelect = {
                            val current = selectedPaths.toMutableSet()
                            if (current.contains(item.filePath)) {
                                current.remove(item.filePath)
                            } else {
                                current.add(item.filePath)
                            }
                            selectedPaths = current
                            if (current.isEmpty()) {
                                // Toggling copies the set, flips this path and assigns the copy.
                                // Removing the last selected path also leaves selection mode, so
                                // an empty selection never stays on screen.
                                isSelectionMode = false
                            }
                        }
                    )
                }
            }

        }
    }

    // 删除确认弹窗
    val pendingDeletePath = uiState.pendingDeletePath
    if (pendingDeletePath != null) {
        // The path is decoded for display so an encoded content URI shows readable text. For
        // example, ".../Movies%2Fa.mp4" becomes ".../Movies/a.mp4", and the text after the last
        // '/' gives "a.mp4".
        val displayPath = Uri.decode(pendingDeletePath) ?: pendingDeletePath
        val fileName = displayPath.substringAfterLast('/')
        // Confirm, cancel and dismiss go through the view model, which owns pendingDeletePath; the
        // dialog stays up as long as that value is non-null.
        AlertDialog(
            onDismissRequest = { galleryViewModel.cancelDelete() },
            confirmButton = { TextButton(onClick = { galleryViewModel.confirmDelete() }) { Text(stringResource(R.string.delete)) } },
            dismissButton = { TextButton(onClick = { galleryViewModel.cancelDelete() }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.delete_confirm_title)) },
            text = { Text(stringResource(R.string.delete_confirm_message, fileName)) }
        )
    }

    // 批量删除确认弹窗 (本地化)
    if (showBatchDelete) {
        // On confirm, the current set goes to deleteMultiple before being cleared; swapping those
        // two steps would pass an empty set. Dismissing or cancelling keeps the selection intact.
        AlertDialog(
            onDismissRequest = { showBatchDelete = false },
            confirmButton = { 
                TextButton(onClick = { 
                    showBatchDelete = false
                    galleryViewModel.deleteMultiple(selectedPaths)
                    selectedPaths = emptySet()
                    isSelectionMode = false
                }) { 
                    Text(stringResource(R.string.delete)) 
                } 
            },
            dismissButton = { 
                TextButton(onClick = { showBatchDelete = false }) { 
                    Text(stringResource(R.string.cancel)) 
                } 
            },
            title = { Text(stringResource(R.string.delete_confirm_title)) },
            text = { 
                Text(stringResource(R.string.batch_delete_message, selectedPaths.size)) 
            }
        )
    }
}

/**
 * 分享多个文件
 */
private fun shareMultipleFiles(context: android.content.Context, paths: List<String>) {
    // Builds share URIs from mixed inputs: "content:" strings are parsed as they are, while plain
    // paths become FileProvider URIs under the authority "<packageName>.fileprovider". Plain paths
    // whose file no longer exists are skipped without any message.
    val uris = ArrayList<android.net.Uri>()
    for (p in paths) {
        if (p.startsWith("content:")) {
            uris.add(android.net.Uri.parse(p))
        } else {
            val file = java.io.File(p)
            if (file.exists()) {
                // FileProvider throws if this authority is not declared in the manifest or the
                // file lies outside its configured paths, so this loop depends on that
                // declaration.
                val authority = context.packageName + ".fileprovider"
                uris.add(androidx.core.content.FileProvider.getUriForFile(context, authority, file))
            }
        }
    }
    if (uris.isNotEmpty()) {
        val intent = android.content.Intent(android.content.Intent.ACTION_SEND_MULTIPLE).apply {
            type = "video/*"
            putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris)
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(android.content.Intent.createChooser(intent, context.getString(R.string.share_video_chooser)))
    }
}

/**
 * One 4-column grid tile. The tile body toggles selection while selection mode is on and opens
 * otherwise; a long press asks to delete it. The small play/share/transfer buttons always call their
 * callbacks directly, whatever the mode.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun GalleryGridItem(
    item: RecordingItem,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onTransfer: () -> Unit,
    onDelete: () -> Unit,
    isSelectionMode: Boolean = false,
    isSelected: Boolean = false,
    onToggleSelect: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    // The decode target is 100dp in pixels for the current screen, for example 275 px at density
    // 2.75. It is passed to decodeThumbnail, which keeps at most twice this size per side.
    val targetSizePx = with(density) { 100.dp.roundToPx() }
    
    // 在 IO 线程解码缩略图
    val thumbnail by androidx.compose.runtime.produceState<android.graphics.Bitmap?>(initialValue = null, key1 = item.thumbnailPath, key2 = targetSizePx) {
        // The decode runs again only when thumbnailPath or the pixel target changes. A null
        // thumbnailPath yields null, and the play icon placeholder is shown instead.
        value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            item.thumbnailPath?.let { decodeThumbnail(it, targetSizePx) }
        }
    }
    
    // The bitmap is captured in a local so that onDispose recycles exactly the bitmap produced for
    // this key. That happens when a new thumbnail replaces it or when the tile leaves the grid.
    androidx.compose.runtime.DisposableEffect(thumbnail) {
        val bitmap = thumbnail
        onDispose {
            bitmap?.recycle()
        }
    }

    // The ImageBitmap wrapper is rebuilt only when the decoded bitmap itself changes, not on every
    // recomposition.
    val imageBitmap = androidx.compose.runtime.remember(thumbnail) {
        thumbnail?.asImageBitmap()
    }

    // A tap toggles selection in selection mode and opens the recording otherwise. A long press
    // always calls onDelete, even in selection mode.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = onDelete) { if (isSelectionMode) onToggleSelect() else onOpen() },
        shape = RoundedCornerShape(12.dp),
        color = if (isSelected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f) else MaterialTheme.colorScheme.surfaceContainerHigh,
        border = androidx.compose.foundation.BorderStroke(
            1.dp, 
            if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.2f)
        )
    ) {
        Column(modifier = Modifier.padding(5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // 缩略图区域
            Box(
                modifier = Modifier.fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                // The placeholder icon covers both a missing thumbnail path and a failed decode,
                // since both leave imageBitmap null.
                if (imageBitmap != null) {
                    Image(
                        bitmap = imageBitmap,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
                }
                
                // The tint and check badge draw over the thumbnail only in selection mode.
                // Unselected tiles show an outlined circle on a faint dark background.
                if (isSelectionMode) {
                    // --- 选中遮罩 (悬浮在缩略图层) ---
                    if (isSelected) {
                        Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)))
                    }
                    
                    // --- 选中标识 (悬浮在缩略图右上角) ---
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(2.dp)
                            .size(16.dp)
                            .clip(CircleShape)
                            .background(if (isSelected) MaterialTheme.colorScheme.primary else Color.Black.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            if (isSelected) Icons.Filled.Check else Icons.Outlined.Circle,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = if (isSelected) MaterialTheme.colorScheme.onPrimary else Color.White.copy(alpha = 0.85f)
                        )
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(0.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Names longer than 11 characters are cut without an ellipsis; a 15-character name
                // shows only its first 11 characters.
                Text(
                    text = if (item.displayName.length > 11) item.displayName.take(11) else item.displayName,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = 10.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    maxLines = 1
                )
            }
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // These 16dp buttons call their callbacks whatever the selection mode. The
                // transfer button then acts on the whole selection when one exists.
                IconButton(
                    onClick = onOpen,
                    modifier = Modifier.size(16.dp)
                ) {
                    Icon(Icons.Default.PlayCircle, contentDescription = null, modifier = Modifier.size(16.dp))
                }
                
                Spacer(modifier = Modifier.width(4.dp))
                IconButton(
                    onClick = onShare,
                    modifier = Modifier.size(16.dp)
                ) {
                    Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(16.dp))
                }

                Spacer(modifier = Modifier.width(4.dp))
                IconButton(
                    onClick = onTransfer,
                    modifier = Modifier.size(16.dp)
                ) {
                    Icon(Icons.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}

/**
 * Returns null unless the path names an existing regular file, so "content:" URI strings never
 * decode here. The first pass reads only the bounds. inSampleSize then doubles until both sides
 * fit within twice the target. For example, 1920×1080 with a target of 275 allows 550:
 * 1920→960→480 with 1080→270, stopping at 4 and decoding about 480×270. If the bounds cannot be
 * read, the sample size stays 1 and BitmapFactory's full decode returns null for data it cannot
 * decode.
 */
internal fun decodeThumbnail(path: String, targetSizePx: Int): android.graphics.Bitmap? {
    val file = File(path)
    if (!file.isFile) return null
    
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, options)
    
    var inSampleSize = 1
    while (options.outWidth / inSampleSize > targetSizePx * 2 || options.outHeight / inSampleSize > targetSizePx * 2) {
        inSampleSize *= 2
    }
    
    val loadOptions = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
    return BitmapFactory.decodeFile(path, loadOptions)
}
