package com.belmevo.app.service

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Bound for injection as its checked-in factory shows (a Context, not a singleton). No class of
 * this build calls a member of it, so it holds none.
 */
class AgentDeliveryNotifier @Inject constructor(
    @ApplicationContext context: Context,
)
