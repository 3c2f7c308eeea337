/*
 * A share request whose expiry defaults to 168 hours, seven days, and whose mode defaults to
 * browse.
 */
package com.dalbelor.cloud.data

data class ShareRequest(val path: String, val expires_hours: Int = 168, val mode: String = "browse")
