/*
 * These are the two input styles remoteInteraction branches on: relative trackpad motion and
 * direct touches.
 */
package com.belmevo.app.ui.remote

enum class RemoteInteractionMode { Trackpad, DirectTouch }
