package com.belmevo.app.ui.session

/**
 * Plain Int values with no unit attached; the name suffix gives the unit.
 */
object SessionSwitcherChrome {
    const val COMPOSER_CARD_HEIGHT_DP = 50
    const val COMPOSER_CARD_CORNER_DP = 14
    const val SWITCHER_NEW_SESSION_HEIGHT_DP = 56
    const val HEADER_HEIGHT_DP = 64
    const val CONTROL_SIZE_DP = 44
    const val ICON_SIZE_DP = 18
    const val TITLE_SP = 20
}
