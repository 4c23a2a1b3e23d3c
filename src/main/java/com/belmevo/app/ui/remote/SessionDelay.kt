/*
 * Suspends for ms milliseconds through coroutine delay; zero or negative ms returns at once.
 */
package com.belmevo.app.ui.remote

import kotlinx.coroutines.delay

internal suspend fun sessionDelay(ms: Long) = delay(ms)
