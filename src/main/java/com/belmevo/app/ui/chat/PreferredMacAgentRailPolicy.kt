package com.belmevo.app.ui.chat

/**
 * Layout and behaviour constants for the preferred-agent logo row.
 */
object PreferredMacAgentRailPolicy {
    const val expandDamping = 1.0
    const val expandStiffness = 247f
    const val expandResponseSeconds = 0.40

    const val islandCornerRadiusDp: Double = 16.0
    const val islandHeightDp: Double = 32.0

    const val hostsOnlyQuanemexAI = true
    const val persistSelection = true
    const val selectionPrefKey = "quanemex.preferredMacAgents.selected"
    /** Collapsed marks are anchored to the trailing edge. */
    const val collapsedAlignment = "trailing"
    /** Collapsed logos overlap and are drawn without a background fill. */
    const val collapsedUsesFill = false
    const val expandGrowsTowardLeading = true
    /** Expand the row when the composer gains focus. */
    const val expandWhenComposerFocused = true
    const val clipsToBounds = false

    /** At least one mark is shown; the bind guide stands in when there are no tiles. */
    fun visibleMarkCount(tileCount: Int): Int = if (tileCount == 0) 1 else tileCount

    /** No tiles show the bind guide instead. */
    fun showsBindGuide(tileCount: Int): Boolean = tileCount == 0

    /** The collapse control only shows when there are tiles. */
    fun showsCollapseControl(tileCount: Int): Boolean = tileCount > 0

    const val collapsedOverlapDp: Double = 10.0
    const val collapsedLogoSizeDp: Double = 22.0
    const val expandedLogoSizeDp: Double = 44.0
    const val expandedSpacingDp: Double = 10.0
    const val collapseControlWidthDp: Double = 28.0
    const val hintSizeSp: Double = 12.0
    const val hintLineHeightDp: Double = 16.0
    const val hintSpacingDp: Double = 4.0

    const val commandsRowHeightDp: Double = 44.0

    fun shortcutControlsVisible(composerExpanded: Boolean): Boolean = composerExpanded

    fun shortcutRowVisible(composerExpanded: Boolean, railVisible: Boolean): Boolean =
        composerExpanded || railVisible

    fun logoRowHeightDp(expanded: Boolean): Double =
        if (expanded) 64.0 else 32.0

    /** Height of the tallest visible row: the logo rail or the commands row. */
    fun shortcutRowHeightDp(
        expanded: Boolean,
        railVisible: Boolean,
        commandsVisible: Boolean,
    ): Double {
        // Starting at zero makes the height 0 when neither row is visible.
        var height = 0.0
        if (railVisible) {
            height = maxOf(height, logoRowHeightDp(expanded))
        }
        if (commandsVisible) {
            height = maxOf(height, this.commandsRowHeightDp)
        }
        return height
    }

    /** Width of the logo row, including the optional monitor mark and its spacing. */
    fun logoRowWidthDp(
        tileCount: Int,
        expanded: Boolean,
        showsMonitor: Boolean = false,
        showsBindGuide: Boolean = false,
    ): Double {
        // With no tiles and no bind guide, only the monitor mark takes width. Otherwise the width
        // is zero.
        if (tileCount == 0 && !showsBindGuide) {
            return if (showsMonitor) {
                if (expanded) 44.0 else collapsedLogoSizeDp
            } else {
                0.0
            }
        }
        val railWidth = when {
            tileCount == 0 -> if (expanded) 44.0 else collapsedLogoSizeDp
            // Three expanded tiles give 3*44 + 2*10 + 28 = 180.
            expanded -> tileCount * expandedLogoSizeDp +
                (tileCount - 1) * expandedSpacingDp +
                collapseControlWidthDp
            else -> collapsedLogoSizeDp +
                (tileCount - 1) * (collapsedLogoSizeDp - collapsedOverlapDp)
        }
        if (!showsMonitor) return railWidth
        // Collapsed, the monitor adds one logo: three tiles give 46 + 22, plus 10 spacing, for 78.
        val monitorWidth = if (!expanded) {
            railWidth + collapsedLogoSizeDp
        } else if (tileCount == 0) {
            // Expanded bind guide plus monitor: fixed total width, no extra spacing.
            return if (showsBindGuide) 98.0 else 44.0
        } else {
            railWidth + 44.0
        }
        // Expanded with tiles, the monitor adds a 44 mark and 10 spacing, so three tiles give 180
        // + 44 + 10 = 234.
        return monitorWidth + expandedSpacingDp
    }
}
