/*
 * Supplies wall-clock epoch milliseconds, which explainFailure reads as the failure time.
 */
package com.belmevo.app.ui.remote

internal val nowMillis: () -> Long = System::currentTimeMillis
