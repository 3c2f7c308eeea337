package com.dalbelor.cloud.ui

import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import com.dalbelor.cloud.data.joinPath

/** The item's path from the root: in the media-by-time view its name already is that path. */
internal fun mediaFullPath(chronological: Boolean, vm: MainViewModel, item: FileItem): String =
    if (chronological) item.name else joinPath(vm.path, item.name)

/** A server path as shown to the user, without leading or trailing slashes. */
internal fun displayPath(path: String): String = path.trim('/')
