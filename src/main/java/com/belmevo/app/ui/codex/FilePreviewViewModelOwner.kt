/*
 * Supplies a ViewModelStore kept apart from the wrapped owner's while reusing that owner's default
 * factory and creation extras, so clearing this store leaves the wrapped owner's view models
 * intact.
 */
package com.belmevo.app.ui.codex

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class FilePreviewViewModelOwner(owner: ViewModelStoreOwner) :
    ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    override val viewModelStore = ViewModelStore()
    /**
     * Construction throws ClassCastException when the passed owner offers no default factory.
     */
    override val defaultViewModelProviderFactory =
        (owner as HasDefaultViewModelProviderFactory).defaultViewModelProviderFactory
    override val defaultViewModelCreationExtras =
        (owner as HasDefaultViewModelProviderFactory).defaultViewModelCreationExtras
}
