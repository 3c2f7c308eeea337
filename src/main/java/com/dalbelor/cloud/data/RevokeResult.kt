/*
 * Reports a success flag together with a count of revoked entries.
 */
package com.dalbelor.cloud.data

data class RevokeResult(val ok: Boolean, val revoked: Int)
