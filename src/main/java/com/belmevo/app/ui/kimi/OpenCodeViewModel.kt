/*
 * Gives the UI access to the injected OpenCode store through a lifecycle-scoped ViewModel.
 */
package com.belmevo.app.ui.kimi

import androidx.lifecycle.ViewModel
import javax.inject.Inject

class OpenCodeViewModel @Inject constructor(val store: OpenCodeStore) : ViewModel()
