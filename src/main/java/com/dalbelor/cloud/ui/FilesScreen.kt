/*
 * Renders a file browser with a built-in media viewer. It lists either the view model's current
 * folder entries or, in chronological mode, its chronological media wrapped as FileItem values.
 * The gallery toggle and the photo/video filter narrow these into visibleEntries and
 * visibleMediaItems. A tap goes through openItem, which toggles selection, enters a folder, opens
 * media by its position in visibleMediaItems through openMedia, or starts a save-as flow that
 * keeps the item in pendingDownload until the document picker answers. The viewer, share, QR,
 * error, new-folder and delete dialogs each appear while their nullable or boolean state is set,
 * and close when that state is reset to null or false.
 */
package com.dalbelor.cloud.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * With chronological set, the screen shows the view model's chronological media list instead of a
 * folder. In that mode there is no folder navigation and no folders, names are shown through
 * displayPath, and the flag is passed on to download, delete and deleteSelected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilesScreen(vm: MainViewModel, chronological: Boolean = false) {
    var showMkdir by remember { mutableStateOf(false) }
    // Position in visibleMediaItems of the item open in the viewer; null means the viewer is
    // closed. Because it is saved, the viewer reopens on the same position after the activity is
    // recreated.
    var mediaIndex by rememberSaveable { mutableStateOf<Int?>(null) }
    // Address of the media at mediaIndex; null while it is being fetched, which shows a spinner in
    // the viewer.
    var mediaUrl by rememberSaveable { mutableStateOf<String?>(null) }
    // Shown in place of the media. It is set by a failed address fetch, a failed image load or a
    // failed orientation save, and cleared only when openMedia opens an item.
    var mediaError by remember { mutableStateOf<String?>(null) }
    var galleryOnly by remember { mutableStateOf(false) }
    // Takes the values "all", "photo" or "video", set only by the filter chips.
    var mediaFilter by rememberSaveable { mutableStateOf("all") }
    // "grid" draws a LazyVerticalGrid, and any other value draws a LazyColumn. "cards" differs
    // from "list" only by taller row padding.
    var displayMode by remember { mutableStateOf("list") }
    var selecting by remember { mutableStateOf(false) }
    // Holds file names, not FileItem objects, so selection survives a reload that produces equal
    // names. Neither a tap nor select all ever adds a folder.
    val selectedEntries = remember { mutableStateListOf<String>() }
    var confirmBulkDelete by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var toShare by remember { mutableStateOf<FileItem?>(null) }
    var shareError by remember { mutableStateOf<String?>(null) }
    var qrUrl by remember { mutableStateOf<String?>(null) }
    // The CreateDocument result gives back only a Uri, so the item to save is kept here from
    // launch until the callback. It is not cleared afterwards; the next launch overwrites it.
    var pendingDownload by remember { mutableStateOf<FileItem?>(null) }
    var toDelete by remember { mutableStateOf<FileItem?>(null) }
    // When the picker is cancelled, the list is empty and nothing is uploaded.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) vm.upload(uris)
    }
    // The picker is launched with item.name as the suggested file name. On cancel, uri is null and
    // no download starts.
    val saveFile = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val item = pendingDownload
        if (uri != null && item != null) vm.download(item, uri, chronological)
    }
    // Chronological media have only a path, so the path becomes the FileItem name and isDir is
    // always false. This is why names are later shown through displayPath in this mode.
    val entries = if (chronological) {
        vm.chronologicalMedia.map { FileItem(it.path, isDir = false, it.size, it.modified) }
    } else vm.entries
    // matches must cover the whole name, case-insensitive. So "IMG_1.JPG" is media, but
    // "a.jpg.txt" and a folder named "x.png" are not.
    val mediaItems = entries.filter {
        !it.isDir && it.name.matches(Regex("(?i).*\\.(jpg|jpeg|png|gif|webp|bmp|avif|mp4|webm|mov|m4v|ogv|mkv|3gp|ts|m3u8|mpd|avi|wmv|flv)"))
    }
    // Any media file whose last extension is not in the video set counts as a photo. For example,
    // "clip.MOV" gives "mov" and is shown under "video", while "a.webp" is shown under "photo".
    val visibleMediaItems = mediaItems.filter {
        val isVideo = it.name.substringAfterLast('.').lowercase() in
            setOf("mp4", "webm", "mov", "m4v", "ogv", "mkv", "3gp", "ts", "m3u8", "mpd", "avi", "wmv", "flv")
        mediaFilter == "all" || (mediaFilter == "video" && isVideo) || (mediaFilter == "photo" && !isVideo)
    }
    // In a folder holding dir "A", "x.jpg", "y.mp4" and "z.txt", the "photo" filter keeps A and
    // x.jpg, and galleryOnly with "all" keeps A, x.jpg and y.mp4. The membership test relies on
    // FileItem equality.
    val visibleEntries = when {
        chronological -> visibleMediaItems; galleryOnly || mediaFilter != "all" -> vm.entries.filter { it.isDir || it in visibleMediaItems }
        else -> vm.entries
    }

    // Открывает элемент отфильтрованного списка медиа в просмотрщике и запрашивает его адрес.
    // A reply that arrives after the viewer has moved to another item is dropped.
    fun openMedia(target: Int) {
        // getOrNull makes an out-of-range target a no-op, so the viewer can pass index - 1 or
        // index + 1 without bounds checks.
        val media = visibleMediaItems.getOrNull(target) ?: return
        mediaIndex = target
        // Clearing both first brings back the spinner and hides any error from the previous item
        // while the new address loads.
        mediaUrl = null
        mediaError = null
        scope.launch {
            // If item 3 is opened and then item 4 before the first reply arrives, mediaIndex is 4,
            // so the reply for 3 is ignored.
            runCatching { vm.mediaUrl(mediaFullPath(chronological, vm, media)) }
                .onSuccess { if (mediaIndex == target) mediaUrl = it }
                .onFailure { if (mediaIndex == target) mediaError = it.message ?: "Ошибка" }
        }
    }

    // The order of cases matters. Selection mode is tested first, so a file tap toggles its mark
    // instead of opening it, while folders can still be entered during selection.
    fun openItem(item: FileItem) {
        when {
            selecting && !item.isDir -> {
                // Toggles by name: a second tap on the same file removes it.
                if (item.name in selectedEntries) selectedEntries -= item.name else selectedEntries += item.name
            }
            item.isDir -> vm.open(item.name)
            // indexOf returns the first equal element, which is the same position that openMedia
            // looks up again.
            item in visibleMediaItems -> openMedia(visibleMediaItems.indexOf(item))
            else -> {
                // pendingDownload must be set before launch so the result callback finds the item.
                pendingDownload = item
                saveFile.launch(item.name)
            }
        }
    }

    // Keyed on the mode, so it runs on first composition and again whenever the mode changes. It
    // loads either the chronological list or the current folder.
    LaunchedEffect(chronological) { if (chronological) vm.loadChronologicalMedia() else vm.refresh() }
    // Back is enabled only while the viewer is open or outside the root folder (never by folder in
    // chronological mode). Otherwise the system handles back.
    BackHandler(enabled = mediaIndex != null || (!chronological && vm.path.isNotEmpty())) {
        // Просмотрщик медиа закрывается назад, не покидая текущую папку.
        if (mediaIndex != null) mediaIndex = null else vm.up()
    }
    // The Box stacks the content column under the floating buttons, which are aligned to the
    // bottom end.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Text(
                    when {
                        // The folder path can be long, so the title allows up to three lines
                        // before ellipsizing.
                        chronological -> "Медиа по времени"
                        vm.path.isEmpty() -> "Мои файлы"
                        else -> "/" + displayPath(vm.path)
                    },
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            },
            navigationIcon = {
                if (!chronological && vm.path.isNotEmpty()) {
                    // Same condition as the folder part of the back handler, so the arrow and
                    // system back behave alike.
                    IconButton(onClick = { vm.up() }) { Text("←") }
                }
            }
        )

        // Folder mode only. On its own, with the filter at "all", galleryOnly hides non-media
        // files but keeps folders.
        if (!chronological) Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { galleryOnly = !galleryOnly }) {
                Text(if (galleryOnly) "Галерея: текущая папка ✓" else "Показать галерею папки")
            }
            if (galleryOnly) Text("Выберите папку в списке", style = MaterialTheme.typography.bodySmall)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Changing the filter closes the viewer because mediaIndex is a position in
            // visibleMediaItems, which the filter reorders and resizes.
            listOf("all" to "Все", "photo" to "Фото", "video" to "Видео").forEach { (value, label) ->
                FilterChip(selected = mediaFilter == value, onClick = { mediaFilter = value; mediaIndex = null }, label = { Text(label) })
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            listOf(
                "list" to "Список",
                "cards" to "Карточки",
                "grid" to "Сетка"
            ).forEach { (mode, label) ->
                FilterChip(
                    selected = displayMode == mode,
                    onClick = { displayMode = mode },
                    label = { Text(label) }
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Selection is emptied both when entering and when leaving selection mode.
            TextButton(onClick = {
                selecting = !selecting
                selectedEntries.clear()
            }) { Text(if (selecting) "Отмена выбора" else "Выбрать") }
            if (selecting) {
                // Like a tap, select all takes only the files that are shown.
                TextButton(onClick = {
                    selectedEntries.clear()
                    selectedEntries += visibleEntries.filter { !it.isDir }.map { it.name }
                }) { Text("Выбрать все") }
                // The confirmation opens only when at least one name is selected; the label shows
                // the current count.
                TextButton(
                    onClick = { if (selectedEntries.isNotEmpty()) confirmBulkDelete = true }
                ) { Text("Удалить (${selectedEntries.size})") }
            }
        }

        if (vm.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

        vm.error?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.error
            )
        }
        vm.info?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.primary
            )
        }

        // Checks the unfiltered entries, so a filter that hides every item does not show this
        // hint.
        if (entries.isEmpty() && !vm.busy) {
            Text(
                "Здесь пусто. Загрузите файлы кнопкой ниже.",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Columns are at least 150dp wide and fill the available width. Grid cells have no
        // download, share or delete buttons; a tap on a non-media file still downloads it through
        // openItem.
        if (displayMode == "grid") {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 150.dp),
                modifier = Modifier.fillMaxSize()
            ) {
                // Lazy layouts reject duplicate keys, so names must be unique within
                // visibleEntries. In chronological mode the names are full paths.
                items(visibleEntries, key = { it.name }) { item ->
                    Column(
                        Modifier.padding(4.dp).fillMaxWidth().clickable { openItem(item) }.padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // With onCheckedChange null, the box only displays the state; toggling
                        // goes through the cell's click and openItem.
                        if (selecting && !item.isDir) Checkbox(checked = item.name in selectedEntries, onCheckedChange = null)
                        Text(if (item.isDir) "📁" else "📄")
                        Text(
                            if (chronological) displayPath(item.name) else item.name,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        } else LazyColumn(Modifier.fillMaxSize()) {
            // Keyed by name, like the grid, with the same uniqueness requirement.
            items(visibleEntries, key = { it.name }) { item ->
                val cardMode = displayMode == "cards"
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { openItem(item) }
                        .padding(horizontal = 16.dp, vertical = if (cardMode) 16.dp else 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Display-only checkbox; the row click does the toggling.
                    if (selecting && !item.isDir) Checkbox(checked = item.name in selectedEntries, onCheckedChange = null)
                    Text(
                        (if (item.isDir) "📁 " else "") + (if (chronological) displayPath(item.name) else item.name),
                        Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Starts the same save flow as a tap on a non-media file: keep the item, then
                    // open the document picker.
                    if (!item.isDir) {
                        TextButton(onClick = {
                            pendingDownload = item
                            saveFile.launch(item.name)
                        }) { Text("↓") }
                    }
                    // Sharing is offered for folders as well. The dialog adds a ZIP choice for
                    // folders.
                    TextButton(onClick = { toShare = item }) { Text("⤴") }
                    TextButton(onClick = { toDelete = item }) { Text("✕") }
                }
                HorizontalDivider()
            }
            // Trailing space so the last row can scroll out from under the floating buttons.
            item { Spacer(Modifier.height(96.dp)) }
        }
        }
        // "+" opens the new-folder dialog, and "↑" picks any number of files of any type to
        // upload.
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SmallFloatingActionButton(onClick = { showMkdir = true }) { Text("+") }
            FloatingActionButton(onClick = { pickFiles.launch("*/*") }) { Text("↑") }
        }
    }

    // The names are copied with toList before the state list is cleared. The dialog then closes
    // and selection mode ends.
    if (confirmBulkDelete) AlertDialog(
        onDismissRequest = { confirmBulkDelete = false },
        confirmButton = { TextButton(onClick = {
            vm.deleteSelected(selectedEntries.toList(), chronological)
            selectedEntries.clear()
            confirmBulkDelete = false
            selecting = false
        }) { Text("Удалить") } },
        dismissButton = { TextButton(onClick = { confirmBulkDelete = false }) { Text("Отмена") } },
        title = { Text("Удалить выбранное?") },
        text = { Text("Будут безвозвратно удалены ${selectedEntries.size} элементов") }
    )

    // Rotation of the open photo in degrees, always one of 0, 90, 180 or 270. It is applied as
    // rotationZ, shared by all items, and reset for each item by the effect below.
    var viewerRotation by remember { mutableStateOf(0f) }
    // Only ever set to true here.
    var viewerControlsVisible by remember { mutableStateOf(true) }

    // Each composition with an index shows a full-screen viewer dialog for that position.
    mediaIndex?.let { index ->
        val item = visibleMediaItems.getOrNull(index)
        // If the index no longer points into the list, nothing is drawn and mediaIndex keeps its
        // value.
        if (item != null) {
            // Keyed on the item's full path, so it reruns whenever the viewer moves. Rotation is
            // reset to 0 first so the previous item's angle is not shown while the server reply is
            // awaited. The effect also runs for videos.
            LaunchedEffect(mediaFullPath(chronological, vm, item)) {
                viewerRotation = 0f
                viewerControlsVisible = true
                // Поворот фото берётся с сервера; при ошибке фото показывается без поворота.
                viewerRotation = runCatching {
                    vm.getPhotoOrientation(mediaFullPath(chronological, vm, item)).toFloat()
                }.getOrDefault(0f)
            }
            // With the empty-string default, a name without a dot yields "" and is never taken as
            // video.
            val isVideo = item.name.substringAfterLast('.', "").lowercase() in
                setOf("mp4", "webm", "mov", "m4v", "ogv", "mkv", "3gp", "ts", "m3u8", "mpd", "avi", "wmv", "flv")
            // Turning off the platform width and decor fitting lets the black viewer fill the
            // whole window.
            Dialog(
                onDismissRequest = { mediaIndex = null },
                properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
            ) {
                val dialogView = LocalView.current
                // Keeps the display awake while the viewer dialog is shown, and turns it back off
                // when the dialog leaves composition.
                DisposableEffect(dialogView) {
                    dialogView.keepScreenOn = true
                    onDispose { dialogView.keepScreenOn = false }
                }
                Column(Modifier.fillMaxSize().background(Color.Black), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Keyed on index and list size so the gesture loop restarts with the current
                    // index. Otherwise its captured index would go stale after each swipe.
                    Box(
                        Modifier.weight(1f).fillMaxWidth().pointerInput(index, visibleMediaItems.size) {
                            // Свайп вправо — предыдущий элемент, влево — следующий.
                            var drag = 0f
                            // The gesture is watched in the Initial pass, before the photo's zoom
                            // and pan consume it. Drag distance is summed from the start of the
                            // gesture; one finger moved past the touch slop, more sideways than up
                            // or down, to the right opens the previous item and to the left the
                            // next, within 0..lastIndex.
                            awaitEachGesture {
                                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                                drag = 0f
                                var rise = 0f
                                var pinch = false
                                do {
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    // Once a second finger touches, the flag stays set for the
                                    // rest of the gesture, so a pinch-zoom never flips to another
                                    // item.
                                    pinch = pinch || event.changes.size > 1
                                    // If the first finger's change is missing, the loop stops and
                                    // the totals gathered so far are judged.
                                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                    drag += change.positionChange().x
                                    rise += change.positionChange().y
                                } while (change.pressed)
                                // For example, drag -120 and rise 30 px, with a touch slop under
                                // 120, is a left swipe and opens index + 1 unless the item is
                                // already the last.
                                if (!pinch && abs(drag) > viewConfiguration.touchSlop && abs(drag) > abs(rise)) {
                                    if (drag > 0f && index > 0) openMedia(index - 1)
                                    else if (drag < 0f && index < visibleMediaItems.lastIndex) openMedia(index + 1)
                                }
                            }
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        // Copied to a local value so the null check below smart-casts to a
                        // non-null address.
                        val address = mediaUrl
                        when {
                            // An error takes precedence over a loaded address.
                            mediaError != null -> Text(mediaError ?: "Ошибка", color = Color.White)
                            address == null -> CircularProgressIndicator()
                            isVideo -> {
                                val playerContext = LocalContext.current
                                // One player per address. A new address builds a new player, and
                                // the DisposableEffect keyed on the player releases the old one,
                                // and releases the last one when the viewer closes.
                                val player = remember(address) {
                                    ExoPlayer.Builder(playerContext).build().apply {
                                        setMediaItem(MediaItem.fromUri(address))
                                        prepare()
                                        playWhenReady = true
                                    }
                                }
                                DisposableEffect(player) { onDispose { player.release() } }
                                // update hands a newly built player to the existing PlayerView
                                // when the address changes without recreating the view.
                                AndroidView(
                                    factory = { viewContext -> PlayerView(viewContext).apply { this.player = player } },
                                    modifier = Modifier.fillMaxSize(),
                                    update = { it.player = player }
                                )
                            }
                            else -> {
                                // Zoom and pan are remembered per address, so each photo opens
                                // unzoomed and centred.
                                var zoom by remember(address) { mutableStateOf(1f) }
                                var pan by remember(address) { mutableStateOf(Offset.Zero) }
                                AsyncImage(
                                    model = address,
                                    contentDescription = item.name,
                                    modifier = Modifier.fillMaxSize().pointerInput(address) {
                                        detectTransformGestures { _, gesturePan, gestureZoom, _ ->
                                            zoom = (zoom * gestureZoom).coerceAtLeast(1f)
                                            pan = if (zoom == 1f) Offset.Zero else pan + gesturePan
                                        }
                                    }.graphicsLayer {
                                        // The zoom, the stored rotation and the pan are applied at
                                        // draw time; the layout size is unchanged.
                                        scaleX = zoom
                                        scaleY = zoom
                                        rotationZ = viewerRotation
                                        translationX = pan.x
                                        translationY = pan.y
                                    },
                                    onError = { mediaError = it.result.throwable.message ?: "Ошибка" },
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // Disabled on the first item; openMedia would ignore -1 anyway.
                        TextButton(onClick = { openMedia(index - 1) }, enabled = index > 0) { Text("←") }
                        if (!isVideo) {
                            // Adding 270 modulo 360 turns 90° counter-clockwise, for example 0 →
                            // 270 and 90 → 0. The new angle is shown at once and then saved. A
                            // failed save shows the error but keeps the local angle.
                            TextButton(onClick = {
                                viewerRotation = (viewerRotation + 270f) % 360f
                                scope.launch {
                                    runCatching { vm.setPhotoOrientation(mediaFullPath(chronological, vm, item), viewerRotation.toInt()) }
                                        .onFailure { mediaError = it.message ?: "Ошибка" }
                                }
                            }) { Text("⟲") }
                            // Adding 90 modulo 360 turns clockwise, for example 270 → 0, and is
                            // saved the same way.
                            TextButton(onClick = {
                                viewerRotation = (viewerRotation + 90f) % 360f
                                scope.launch {
                                    runCatching { vm.setPhotoOrientation(mediaFullPath(chronological, vm, item), viewerRotation.toInt()) }
                                        .onFailure { mediaError = it.message ?: "Ошибка" }
                                }
                            }) { Text("⟳") }
                        }
                        // The counter is 1-based: the first of 12 items reads "1 / 12".
                        Text("${index + 1} / ${visibleMediaItems.size}", color = Color.White); TextButton(
                            onClick = { openMedia(index + 1) },
                            enabled = index < visibleMediaItems.lastIndex
                        ) { Text("→") }
                        TextButton(onClick = { mediaIndex = null }) { Text("Закрыть", color = Color.White) }
                    }
                }
            }
        }
    }

    // Every choice asks the view model for a share link for the item's full path. The last
    // argument is true only for the ZIP choice.
    toShare?.let { item ->
        AlertDialog(
            onDismissRequest = { toShare = null },
            confirmButton = {
                Column {
                    TextButton(onClick = {
                        scope.launch {
                            // On success the dialog closes and a system chooser sends the link as
                            // plain text. On failure the share dialog stays open and the error
                            // dialog is shown over it.
                            runCatching { vm.shareUrl(mediaFullPath(chronological, vm, item), false) }
                                .onSuccess { link ->
                                    toShare = null
                                    context.startActivity(
                                        Intent.createChooser(
                                            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link),
                                            null
                                        )
                                    )
                                }
                                .onFailure { shareError = it.message ?: "Ошибка" }
                        }
                    }) { Text("Ссылка") }
                    // Same link request, but the link goes to qrUrl, which opens the QR dialog.
                    TextButton(onClick = {
                        scope.launch {
                            runCatching { vm.shareUrl(mediaFullPath(chronological, vm, item), false) }
                                .onSuccess { link ->
                                    toShare = null
                                    qrUrl = link
                                }
                                .onFailure { shareError = it.message ?: "Ошибка" }
                        }
                    }) { Text("QR") }
                    // Only folders get the ZIP choice, which requests the link with the flag set
                    // to true.
                    if (item.isDir) {
                        TextButton(onClick = {
                            scope.launch {
                                runCatching { vm.shareUrl(mediaFullPath(chronological, vm, item), true) }
                                    .onSuccess { link ->
                                        toShare = null
                                        context.startActivity(
                                            Intent.createChooser(
                                                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link),
                                                null
                                            )
                                        )
                                    }
                                    .onFailure { shareError = it.message ?: "Ошибка" }
                            }
                        }) { Text("ZIP") }
                    }
                }
            },
            dismissButton = { TextButton(onClick = { toShare = null }) { Text("Отмена") } },
            title = { Text("Поделиться: ${displayPath(item.name)}") },
            text = {
                Text(
                        if (item.isDir) "Выберите: ссылка на папку без сжатия или ZIP-архив всей папки."
                        else "Отправить ссылку на файл."
                    )
            }
        )
    }

    qrUrl?.let { url ->
        val bitmap = remember(url) {
            try {
                val matrix = MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, 640, 640)
                Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888).also { result ->
                    for (x in 0 until 640) for (y in 0 until 640) result.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                }
            } catch (e: Exception) {
                null
            }
        }
        AlertDialog(
            onDismissRequest = { qrUrl = null },
            confirmButton = {
                TextButton(onClick = {
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }) { Text("Открыть") }
            },
            dismissButton = {
                Row {
                    // Shares the link text, not the image. It is refused with an error when the QR
                    // image could not be built.
                    TextButton(onClick = {
                        if (bitmap == null) {
                            shareError = "Не удалось создать QR-код"
                        } else {
                            runCatching {
                                context.startActivity(
                                    Intent.createChooser(
                                        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url),
                                        null
                                    )
                                )
                            }.onFailure { shareError = it.message ?: "Ошибка" }
                        }
                    }) { Text("Поделиться") }
                    TextButton(onClick = { qrUrl = null }) { Text("Готово") }
                }
            },
            title = { Text("QR-код") },
            text = { Column(horizontalAlignment = Alignment.CenterHorizontally) { if (bitmap != null) Image(bitmap.asImageBitmap(), contentDescription = "QR-код ссылки", modifier = Modifier.fillMaxWidth().aspectRatio(1f)) else Text("Не удалось создать QR-код"); Text(url, style = MaterialTheme.typography.bodySmall) } }
        )
    }


    // Shared by the share and QR dialogs and shown on top of them. Dismissing it only clears the
    // message.
    shareError?.let { message ->
        AlertDialog(
            onDismissRequest = { shareError = null },
            confirmButton = { TextButton(onClick = { shareError = null }) { Text("Понятно") } },
            title = { Text("Ошибка") },
            text = { Text(message) }
        )
    }

    if (showMkdir) {
        // The state lives inside the if block, so it leaves composition when the dialog closes and
        // the field starts empty each time.
        var name by remember { mutableStateOf("") }
        // Create stays disabled until the name has a non-blank character; the name is passed to
        // mkdir as typed.
        AlertDialog(
            onDismissRequest = { showMkdir = false },
            confirmButton = {
                TextButton(onClick = { vm.mkdir(name); showMkdir = false },
                    enabled = name.isNotBlank()) { Text("Создать") }
            },
            dismissButton = { TextButton(onClick = { showMkdir = false }) { Text("Отмена") } },
            title = { Text("Новая папка") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Имя папки") },
                    singleLine = true
                )
            }
        )
    }

    // Deletes a single item, passing the chronological flag on. The warning text differs for
    // folders, whose whole contents are removed, and for files.
    toDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = {
                TextButton(onClick = { vm.delete(item, chronological); toDelete = null }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { toDelete = null }) { Text("Отмена") }
            },
            title = { Text("Удалить «${item.name}»?") },
            text = { Text(
                if (item.isDir) "Папка будет удалена вместе со всем содержимым."
                else "Файл будет удалён с сервера."
            ) }
        )
    }
}
