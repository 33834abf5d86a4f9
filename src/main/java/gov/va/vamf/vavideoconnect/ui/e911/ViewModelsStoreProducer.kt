/*
 * Returns the owner's view model store, resolving the lazy ownerDelegate on the first call.
 */
package gov.va.vamf.vavideoconnect.ui.e911

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelsStoreProducer(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
