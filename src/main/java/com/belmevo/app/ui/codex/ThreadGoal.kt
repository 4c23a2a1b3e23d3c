/*
 * Returns a bound reference to the api's currentUserIdForStorage, read per call.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.remote.QuanemexCloudAPI

internal fun threadGoal(api: QuanemexCloudAPI) = api::currentUserIdForStorage
