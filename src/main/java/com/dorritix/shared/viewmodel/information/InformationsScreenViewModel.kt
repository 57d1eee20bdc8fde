/*
 * Mirrors the current link's device info into screen state and lets the screen ask that link to
 * fetch it again. Collection starts as soon as the view model is built, and a fetch result reaches
 * the state only through that collection.
 */
package com.dorritix.shared.viewmodel.information

import com.diamondedge.logging.KmLogging
import com.diamondedge.logging.logging
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.viewmodel.KmpViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

class InformationsScreenViewModel(
    private val repository: LinkRepository,
) : KmpViewModel<InformationsScreenState>(
    initialState = InformationsScreenState()
) {
    companion object {
        private val log = logging()
    }

    init {
        viewModelScope.launch {
            // Null links are skipped, and collectLatest cancels the old link's device-info
            // collection when a new link arrives, so a replaced link stops updating the state.
            repository.link.filterNotNull().collectLatest { link ->
                link.deviceInfo.collectLatest { deviceInfo ->
                    updateState {
                        copy(
                            deviceInfo = deviceInfo,
                        )
                    }
                }
            }
        }
    }

    /**
     * Requests the AR Device info from the glasses.
     *
     * Logs an error if there's no link to an AR Device.
     */
    fun fetchArDeviceInfo() {
        repository.link.value?.fetchArDeviceInfo()
            ?: log.e { "Link shouldn't be null when attempting to fetch AR Device info" }
    }
}
