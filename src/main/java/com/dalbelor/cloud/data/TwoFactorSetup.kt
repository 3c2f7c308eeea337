/*
 * Holds a two-factor secret together with its otpauth URL, named by its JSON key.
 */
package com.dalbelor.cloud.data

data class TwoFactorSetup(val secret: String, val otpauth_url: String)
