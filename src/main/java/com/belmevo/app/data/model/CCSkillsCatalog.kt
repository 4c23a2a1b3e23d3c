/*
 * Bundles a list of skills and a list of commands into one value.
 */
package com.belmevo.app.data.model

data class CCSkillsCatalog(
    val skills: List<CCSkill>,
    val commands: List<CCCommand>,
)
