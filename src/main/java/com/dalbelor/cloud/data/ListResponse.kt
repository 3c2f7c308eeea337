package com.dalbelor.cloud.data

data class ListResponse(val path: String, val items: List<FileItem>)
