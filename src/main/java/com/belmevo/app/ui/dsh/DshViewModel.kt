package com.belmevo.app.ui.dsh

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/** Holds the [store] for the DSH screen. */
@HiltViewModel
class DshViewModel @Inject constructor(val store: DshStore) : ViewModel()
