/*
 * A token reply whose snake_case JSON keys Gson maps onto the camelCase properties through
 * SerializedName annotations.
 */
package com.dalbelor.cloud.data

import com.google.gson.annotations.SerializedName

data class TokenResponse(
    @SerializedName("access_token") val accessToken: String,
    val username: String,
    @SerializedName("password_change_required") val passwordChangeRequired: Boolean = false,
    @SerializedName("is_admin") val isAdmin: Boolean,
)
