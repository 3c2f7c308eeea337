/*
 * A function value that maps a file item to its name.
 */
package com.dalbelor.cloud.ui

import com.dalbelor.cloud.data.FileItem

internal val FileNameSelector: (FileItem) -> String = { it.name }
