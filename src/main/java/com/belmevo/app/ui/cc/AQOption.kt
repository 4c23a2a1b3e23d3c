package com.belmevo.app.ui.cc

/** 问题选项：标签，可选的描述与预览。 */
internal data class AQOption(val label: String, val description: String?, val preview: String?)
