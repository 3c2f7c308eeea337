/*
 * Shows a preview for one file tile: folders get a folder icon, files whose names lack an image or
 * video extension get a document icon, and media files get a thumbnail loaded by URL. For media,
 * the URL is built inside a LaunchedEffect keyed on the path, and a spinner is shown until it
 * arrives.
 */
package com.dalbelor.cloud.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem

@Composable
fun MediaTilePreview(vm: MainViewModel, path: String, item: FileItem) {
    if (item.isDir) {
        Icon(
            imageVector = Icons.Filled.Folder,
            contentDescription = "Папка",
            modifier = Modifier.size(80.dp)
        )
        return
    }

    // The pattern is case-insensitive and must match the whole name, so "clip.MP4" counts as media
    // but "clip.mp4.txt" does not.
    val isMedia = item.name.matches(Regex("(?i).*\\.(jpg|jpeg|png|gif|webp|bmp|avif|mp4|webm|mov|m4v|ogv|mkv|3gp|avi|wmv|flv)"))
    if (!isMedia) {
        // Файлы, не являющиеся изображением/видео — не пытаемся загружать изображение-превью
        Icon(
            imageVector = Icons.Filled.Description,
            contentDescription = null,
            modifier = Modifier.size(80.dp)
        )
        return
    }

    // Keying on path resets the value to null whenever the path changes, so the spinner shows
    // again for the new file.
    var thumb by remember(path) { mutableStateOf<String?>(null) }

    LaunchedEffect(path) {
        // If mediaUrl throws, thumb stays null and the spinner keeps showing.
        thumb = try { vm.mediaUrl(path) + "?thumb=1" } catch (e: Exception) { null }
    }

    if (thumb == null) {
        // показываем лёгкий плейсхолдер, пока не получим URL
        CircularProgressIndicator(modifier = Modifier.size(28.dp))
    } else {
        // Fit scales the image to fit inside the 110dp box without cropping.
        AsyncImage(
            model = thumb,
            contentDescription = "Превью ${item.name}",
            modifier = Modifier.size(110.dp),
            contentScale = ContentScale.Fit
        )
    }
}
