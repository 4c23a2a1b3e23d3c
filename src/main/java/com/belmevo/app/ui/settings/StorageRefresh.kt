/*
 * Hands the storage view model's refresh out as a plain callback.
 */
package com.belmevo.app.ui.settings

internal fun storageRefreshAction(viewModel: StorageViewModel): () -> Unit = viewModel::refresh
