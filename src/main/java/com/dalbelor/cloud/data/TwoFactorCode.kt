package com.dalbelor.cloud.data

data class TwoFactorCode(val code: String)
