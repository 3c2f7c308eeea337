package com.dalbelor.cloud.data

data class RecoveryCodesResponse(val recovery_codes: List<String>)
