package com.belmevo.app.ui.dsh

import androidx.lifecycle.ViewModel
import javax.inject.Inject

/** Holds the [store] for the DSH screen. */
class DshViewModel @Inject constructor(val store: DshStore) : ViewModel()
