/*
 * Hilt ViewModel that holds the injected KimiStore and exposes it publicly.
 */
package com.belmevo.app.ui.kimi

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class KimiViewModel @Inject constructor(val store: KimiStore) : ViewModel()
