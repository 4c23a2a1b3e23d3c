/*
 * For each non-null session, records its source device in the presence store and makes it the
 * current CC session for display.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCSession
import kotlinx.coroutines.flow.FlowCollector

/**
 * ViewModel 收集当前打开 session 的 FlowCollector：记录来源设备并同步当前 session。
 */
internal class CurrentSessionCollector(
    private val viewModel: CcConnectionViewModel,
) : FlowCollector<CCSession?> {
    override suspend fun emit(value: CCSession?) {
        val session = value ?: return
        // The "new" key is a draft, so its device is stored in the draft slot rather than under a
        // session key.
        if (session.key == "new") {
            viewModel.presenceStore.setDraftDevice(session.sourceDeviceId)
        } else {
            viewModel.presenceStore.setSessionSource(session.key, session.sourceDeviceId)
        }
        viewModel.agentDisplayMode.setCurrentSession("cc", session.key, session.cwd)
    }
}
