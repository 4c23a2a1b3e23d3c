/*
 * Suspends on the view model's observe call for one engine.
 */
package com.belmevo.app.ui.components

internal suspend fun observeEngineUsage(model: EngineUsageViewModel, engine: String) {
    model.observe(engine)
}
