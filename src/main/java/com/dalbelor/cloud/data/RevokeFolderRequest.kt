package com.dalbelor.cloud.data

data class RevokeFolderRequest(val path: String)
