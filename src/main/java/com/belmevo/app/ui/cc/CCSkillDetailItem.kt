/*
 * Plain data holder for one skill or command shown in a detail list.
 */
package com.belmevo.app.ui.cc

data class CCSkillDetailItem(
    val name: String,
    val description: String,
    val source: String,
    val isCommand: Boolean,
)
