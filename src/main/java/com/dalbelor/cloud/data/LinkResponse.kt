package com.dalbelor.cloud.data

/**
 * A server-relative address such as "/stream/<token>".
 */
data class LinkResponse(val url: String)
