package com.belmevo.app.data.remote

import com.belmevo.app.ui.settings.RecoverFailure

/** Recovery failure carrying its typed [RecoverFailure]. */
class RecoverException(val failure: RecoverFailure) : Exception(failure.toString())
