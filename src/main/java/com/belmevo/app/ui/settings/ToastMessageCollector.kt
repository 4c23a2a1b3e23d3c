package com.belmevo.app.ui.settings

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

// Helper: show each emitted message as a toast
internal fun toastCollector(context: Context): FlowCollector<String> =
    FlowCollector { msg ->
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
