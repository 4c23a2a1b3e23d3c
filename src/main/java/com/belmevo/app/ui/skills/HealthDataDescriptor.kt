/*
 * One health data type: id, family, label, plus optional unit, record class, permission and
 * aggregate metric.
 */
package com.belmevo.app.ui.skills

internal data class HealthDataDescriptor(
    val id: String,
    val family: String,
    val displayName: String,
    val unit: String? = null,
    val recordClassName: String? = null,
    val permission: String? = null,
    val aggregateMetric: String? = null,
)
