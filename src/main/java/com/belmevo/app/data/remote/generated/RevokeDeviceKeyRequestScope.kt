/*
 * Defines the revocation scope; Gson reads and writes each constant as its snake_case name.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.annotations.SerializedName

enum class RevokeDeviceKeyRequestScope { @SerializedName("current_key") CURRENT_KEY, @SerializedName("all_account_keys") ALL_ACCOUNT_KEYS }
