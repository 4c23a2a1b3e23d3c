/*
 * Callable action that asks the view model to release privacy for the id of the host given at
 * construction.
 */
package com.belmevo.app.ui.remote

internal class MobilePrivacyReleasePrivacyAction(
    private val model: RemoteHostListViewModel,
    private val host: RemoteHost,
) : () -> Unit {
    override fun invoke() { model.releasePrivacy(host.id) }
}
