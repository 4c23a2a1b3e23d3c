package com.belmevo.app.ui.skills

/** Default content type for list items: none. */
object NoContentType : kotlin.jvm.functions.Function1<Any?, kotlin.Nothing?> {
    /**
     * Returning null for every item gives all items one content type.
     */
    override operator fun invoke(item: Any?): kotlin.Nothing? = null
}
