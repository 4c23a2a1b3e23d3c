package com.belmevo.app.ui.settings

/** How far the account page's first paint has got: the figures come first, the heatmap after. */
enum class AccountCloudPaintStage { NUMBERS, HEATMAP }

/** Whether the account statistics have arrived. */
enum class AccountCloudLoadState { LOADING, LOADED, FAILED }

/** What the usage card paints. */
enum class AccountCloudUsagePaint { SKELETON, FAILED, NUMBERS, COMPLETE }

/**
 * Decides what the usage card paints while the account page comes up: a skeleton until stats
 * arrive and the page has painted its first stage, the failure line when loading failed, the
 * figures alone at the NUMBERS stage and everything, heatmap included, from the HEATMAP stage.
 */
object AccountCloudFirstPaintPolicy {
    fun usagePaint(stage: AccountCloudPaintStage?, load: AccountCloudLoadState): AccountCloudUsagePaint = when {
        load == AccountCloudLoadState.FAILED -> AccountCloudUsagePaint.FAILED
        load == AccountCloudLoadState.LOADING || stage == null -> AccountCloudUsagePaint.SKELETON
        stage == AccountCloudPaintStage.NUMBERS -> AccountCloudUsagePaint.NUMBERS
        else -> AccountCloudUsagePaint.COMPLETE
    }

    fun showsHeatmap(paint: AccountCloudUsagePaint): Boolean = paint == AccountCloudUsagePaint.COMPLETE
}
