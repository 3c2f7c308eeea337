/*
 * Holds a status string plus an optional detail message that may be null.
 */
package com.dalbelor.cloud.data

data class RegisterResponse(val status: String, val detail: String?)
