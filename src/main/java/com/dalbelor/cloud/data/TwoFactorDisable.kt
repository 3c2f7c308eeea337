/*
 * Pairs the account password with a code to turn two-factor authentication off.
 */
package com.dalbelor.cloud.data

data class TwoFactorDisable(val password: String, val code: String)
