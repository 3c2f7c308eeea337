package com.dalbelor.cloud.data

data class RegisterRequest(val username: String, val password: String)
