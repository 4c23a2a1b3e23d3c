/*
 * Decides task-list panel visibility: shown only while a list has at least one unfinished item.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCTodoList

object CCTaskListPanelPolicy {
    /** 列表或条目缺失、为空时不显示；只要还有一条未完成就显示 panel。 */
    fun shouldShow(list: CCTodoList?): Boolean {
        if (list == null) return false
        val items = list.items ?: return false
        return items.any { !it.isCompleted }
    }
}
