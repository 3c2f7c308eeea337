package com.dalbelor.cloud.data

/**
 * otp is the one-time code; null when the account has no two-factor protection.
 */
data class LoginRequest(val username: String, val password: String, val otp: String?)
