/*
 * Hands the shared AntigravityStore to UI code through a Hilt-injected ViewModel.
 */
package com.belmevo.app.ui.kimi

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class AntigravityViewModel @Inject constructor(val store: AntigravityStore) : ViewModel()
