package com.dalbelor.cloud.data

data class TwoFactorStatus(val enabled: Boolean)
