package com.belmevo.app.ui.chat

/**
 * What the refresh control should look like: three settled states plus in-progress.
 */
enum class RefreshState { IDLE, LOADING, SUCCESS, FAILURE }
