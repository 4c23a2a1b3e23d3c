/*
 * Lists the two targets a guide can open, MY_OPENCLAW and HERMES.
 */
package com.belmevo.app.ui.onboarding

enum class GuideTarget {
    MY_OPENCLAW,
    HERMES
}
