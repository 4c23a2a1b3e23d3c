/*
 * Provides a suspend wrapper that hands every argument unchanged to refreshProjects and returns
 * its result, so it can only be called from a coroutine or another suspend function.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI

/**
 * All seventeen parameters are bound by name. Four are MutableState<String> (source, currentPath,
 * currentProjectPath, currentProjectSource) and four are MutableState<Boolean> (refreshing,
 * loading, browsing, refreshFailed), so passing them by position could swap them without a compile
 * error. Being private, it is visible only within this file.
 */
private suspend fun refreshFolderProjects(
    loadProjects: suspend () -> QuanemexCloudAPI.GrokSessionsResult,
    accountIsCurrent: () -> Boolean,
    store: GrokProjectStore,
    accountId: String,
    cache: MutableMap<String, QuanemexCloudAPI.CCDirListing>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    source: androidx.compose.runtime.MutableState<String>,
    generation: androidx.compose.runtime.MutableIntState,
    snapshot: androidx.compose.runtime.MutableState<GrokProjectSnapshot>,
    currentPath: androidx.compose.runtime.MutableState<String>,
    entries: androidx.compose.runtime.MutableState<List<QuanemexCloudAPI.CCDirEntry>>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    browsing: androidx.compose.runtime.MutableState<Boolean>,
    currentSessionKey: String,
    currentProjectPath: androidx.compose.runtime.MutableState<String>,
    currentProjectSource: androidx.compose.runtime.MutableState<String>,
    refreshFailed: androidx.compose.runtime.MutableState<Boolean>,
) = refreshProjects(
    loadProjects = loadProjects,
    accountIsCurrent = accountIsCurrent,
    store = store,
    accountId = accountId,
    cache = cache,
    refreshing = refreshing,
    source = source,
    generation = generation,
    snapshot = snapshot,
    currentPath = currentPath,
    entries = entries,
    loading = loading,
    browsing = browsing,
    currentSessionKey = currentSessionKey,
    currentProjectPath = currentProjectPath,
    currentProjectSource = currentProjectSource,
    refreshFailed = refreshFailed,
)
