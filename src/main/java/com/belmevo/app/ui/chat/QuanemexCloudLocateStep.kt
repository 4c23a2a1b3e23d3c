/*
 * Three outcomes of one locate decision: load older rows, land on a row key, or stop because the
 * boundary row is not loaded.
 */
package com.belmevo.app.ui.chat

internal sealed interface QuanemexCloudLocateStep {
    data object LoadOlder : QuanemexCloudLocateStep
    data class Land(val key: String) : QuanemexCloudLocateStep
    data object Lost : QuanemexCloudLocateStep
}
