package com.dalbelor.cloud.data

data class ChangePasswordRequest(val old_password: String, val new_password: String)
