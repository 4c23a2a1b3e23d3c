/*
 * Names the four phases of a remote touch gesture, including cancellation.
 */
package com.belmevo.app.ui.remote

enum class RemoteTouchPhase { Began, Moved, Ended, Cancelled }
