/*
 * Hilt-injected view model whose only job is to hand out its PiStore.
 */
package com.belmevo.app.ui.pi

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class PiViewModel @Inject constructor(val store: PiStore) : ViewModel()
