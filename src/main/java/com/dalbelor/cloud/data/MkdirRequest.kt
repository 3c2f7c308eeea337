package com.dalbelor.cloud.data

data class MkdirRequest(val path: String)
