/*
 * Publishes drawer state through composition locals, both true without a provider, and runs a
 * reset callback only when visibility flips from shown to hidden.
 */
package com.belmevo.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * 드로어가 안정된 상태인지 여부. 기본값은 true.
 */
val LocalDrawerSettled = compositionLocalOf { true }

/**
 * 드로어가 보이는 상태인지 여부. 기본값은 true.
 */
val LocalDrawerVisible = compositionLocalOf { true }

/**
 * 드로어가 닫히는 순간(`LocalDrawerVisible` true→false)마다 [reset] 블록 실행.
 */
@Composable
fun OnDrawerHidden(reset: () -> Unit) {
    val visible = LocalDrawerVisible.current
    // Survives recomposition, so each effect run compares against the visibility seen on its
    // previous run.
    val wasVisible = remember { mutableStateOf(visible) }
    LaunchedEffect(visible) {
        if (wasVisible.value && !visible) {
            reset()
        }
        wasVisible.value = visible
    }
}
